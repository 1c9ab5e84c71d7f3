/**
 * Marks every type in the serialization package as non-null unless annotated otherwise.
 */
@NullMarked
package com.obvavik.base.serial;

import org.jspecify.annotations.NullMarked;

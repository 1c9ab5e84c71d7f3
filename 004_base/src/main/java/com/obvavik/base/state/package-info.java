/**
 * Marks every type in the state package as non-null unless annotated otherwise.
 */
@NullMarked
package com.obvavik.base.state;

import org.jspecify.annotations.NullMarked;

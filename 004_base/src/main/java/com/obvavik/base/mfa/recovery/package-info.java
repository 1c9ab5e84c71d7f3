/**
 * Treats every type use in this package as non-null unless annotated nullable.
 */
@NullMarked
package com.obvavik.base.mfa.recovery;

import org.jspecify.annotations.NullMarked;

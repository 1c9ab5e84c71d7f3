/**
 * JSpecify's NullMarked makes every type use here non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.base.mfa;

import org.jspecify.annotations.NullMarked;

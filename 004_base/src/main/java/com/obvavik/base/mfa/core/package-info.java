/**
 * JSpecify's NullMarked makes every type use here non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.base.mfa.core;

import org.jspecify.annotations.NullMarked;

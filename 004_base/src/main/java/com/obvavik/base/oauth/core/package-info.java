/**
 * Makes non-null the default for every type use in the OAuth core package, under JSpecify.
 */
@NullMarked
package com.obvavik.base.oauth.core;

import org.jspecify.annotations.NullMarked;

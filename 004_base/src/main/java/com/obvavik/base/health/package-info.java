/**
 * Every type in this package is treated as non-null by default under JSpecify unless annotated
 * otherwise.
 */
@NullMarked
package com.obvavik.base.health;

import org.jspecify.annotations.NullMarked;

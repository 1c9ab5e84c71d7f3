/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.obvavik.ai.embedding;

import org.jspecify.annotations.NullMarked;

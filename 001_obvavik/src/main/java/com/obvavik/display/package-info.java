/**
 * Makes the display package null-marked, so only types annotated Nullable may hold null.
 */
@NullMarked
package com.obvavik.display;

import org.jspecify.annotations.NullMarked;

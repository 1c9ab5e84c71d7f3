/**
 * Types in this package are non-null unless marked otherwise.
 */
@NullMarked
package net.obvavik.ai.util;

import org.jspecify.annotations.NullMarked;

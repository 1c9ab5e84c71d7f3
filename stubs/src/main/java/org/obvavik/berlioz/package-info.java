/**
 * Small replacement for the outside library of the same name, written from the project's callers.
 */
@NullMarked
package org.obvavik.berlioz;

import org.jspecify.annotations.NullMarked;

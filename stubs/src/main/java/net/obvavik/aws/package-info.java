/**
 * Small replacement for the outside library of the same name (a light AWS client signing with
 * Signature Version 4), written from the project's callers.
 */
@NullMarked
package net.obvavik.aws;

import org.jspecify.annotations.NullMarked;

/**
 * Types in this package are non-null unless marked, so the nullable fields and getters are the
 * only ones that may hold null.
 */
@NullMarked
package net.obvavik.ai.prompt;

import org.jspecify.annotations.NullMarked;

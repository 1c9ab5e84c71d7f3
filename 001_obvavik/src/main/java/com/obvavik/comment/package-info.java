/**
 * Makes the comment package null-marked: type usages without a Nullable annotation are non-null.
 */
@NullMarked
package com.obvavik.comment;

import org.jspecify.annotations.NullMarked;

/**
 * Every type in this package is non-null by default; nullable members must be marked.
 */
@NullMarked
package com.obvavik.base.rule;

import org.jspecify.annotations.NullMarked;

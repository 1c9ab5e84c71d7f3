/**
 * Types in this package are non-null unless they are annotated otherwise.
 */
@NullMarked
package com.obvavik.ai.data;

import org.jspecify.annotations.NullMarked;

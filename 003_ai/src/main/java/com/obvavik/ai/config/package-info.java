/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.obvavik.ai.config;

import org.jspecify.annotations.NullMarked;

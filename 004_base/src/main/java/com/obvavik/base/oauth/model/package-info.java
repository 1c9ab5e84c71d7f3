/**
 * Types in this package are non-null unless annotated Nullable.
 */
@NullMarked
package com.obvavik.base.oauth.model;

import org.jspecify.annotations.NullMarked;

/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.base.inspect;

import org.jspecify.annotations.NullMarked;

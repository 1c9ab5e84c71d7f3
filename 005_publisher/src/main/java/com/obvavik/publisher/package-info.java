/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.publisher;

import org.jspecify.annotations.NullMarked;

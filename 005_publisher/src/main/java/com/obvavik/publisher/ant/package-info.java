/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.publisher.ant;

import org.jspecify.annotations.NullMarked;

/**
 * Types in this package are non-null unless marked nullable.
 */
@NullMarked
package com.obvavik.base.mail.dkim;

import org.jspecify.annotations.NullMarked;

/**
 * Makes non-null the default for all type uses in this package.
 */
@NullMarked
package com.obvavik.base.mfa.totp;

import org.jspecify.annotations.NullMarked;

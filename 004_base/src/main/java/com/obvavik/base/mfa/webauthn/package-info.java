/**
 * Makes non-null the default for every type use in the WebAuthn package, under JSpecify.
 */
@NullMarked
package com.obvavik.base.mfa.webauthn;

import org.jspecify.annotations.NullMarked;

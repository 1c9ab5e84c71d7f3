package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the cryptographic operations behind WebAuthn user handles are unavailable.
 */
public final class UnavailableCryptoException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public UnavailableCryptoException(String message, Throwable cause) {
    super(message, cause);
  }

}

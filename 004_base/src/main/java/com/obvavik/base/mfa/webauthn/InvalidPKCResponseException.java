package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a public key credential response sent by the client cannot be parsed.
 */
public final class InvalidPKCResponseException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public InvalidPKCResponseException(String message) {
    super(message);
  }

}

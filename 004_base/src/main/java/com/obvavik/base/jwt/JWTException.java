package com.obvavik.base.jwt;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a JSON Web Token or key cannot be loaded, signed or verified.
 */
public final class JWTException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * For errors without an underlying exception, such as an unsupported key type.
   */
  public JWTException(String message) {
    super(message);
  }

  public JWTException(String message, Throwable cause) {
    super(message, cause);
  }

}

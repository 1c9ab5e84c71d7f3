package com.obvavik.base.security;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a stored password or algorithm code has an invalid format.
 */
public final class PasswordFormatException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * checkPassword catches this and counts the attempt as a failed login.
   */
  public PasswordFormatException(String message) {
    super(message);
  }

}

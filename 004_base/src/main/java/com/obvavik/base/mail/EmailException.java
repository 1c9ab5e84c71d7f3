package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;

/**
 * Thrown when an email cannot be built or sent.
 */
public final class EmailException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * For failures with no underlying exception.
   */
  public EmailException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying cause, such as a messaging error.
   */
  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}

package com.obvavik.base.mfa.core;

import com.obvavik.base.FoundationException;

/**
 * Thrown when no more challenges can be opened because too many are pending.
 */
public final class MaxCapacityException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * MFA.challenge catches this as a FoundationException and answers with an error.
   */
  public MaxCapacityException(String message) {
    super(message);
  }

}

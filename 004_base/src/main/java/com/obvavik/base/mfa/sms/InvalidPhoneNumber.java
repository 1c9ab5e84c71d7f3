package com.obvavik.base.mfa.sms;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a phone number is missing or cannot be parsed.
 */
public final class InvalidPhoneNumber extends FoundationException {

  private static final long serialVersionUID = 1L;

  public InvalidPhoneNumber(String message) {
    super(message);
  }

}

package com.obvavik.base.mfa.sms;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the SMS provider could not be reached or failed.
 */
public final class SMSProviderException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public SMSProviderException(Throwable cause) {
    super(cause);
  }

}

package com.obvavik.base.oauth.core;

import com.obvavik.base.FoundationException;

/**
 * An OAuth error of a given type; the message gives its code and description.
 */
public final class OAuthException extends FoundationException {

  private static final long serialVersionUID = 1L;

  private final OAuthErrorType type;

  private OAuthException(OAuthErrorType type, String description) {
    super(type.name() + ": " + description);
    this.type = type;
  }

  /**
   * Creates an OAuth error of the given type.
   */
  public static OAuthException error(OAuthErrorType type, String description) {
    return new OAuthException(type, description);
  }

  public OAuthErrorType getErrorType() {
    return this.type;
  }

}

package com.obvavik.base.oauth.core;

import com.obvavik.base.FoundationException;

/**
 * An OAuth error, with the error code and the description to send back to the client.
 */
public final class OAuthException extends FoundationException {

  private static final long serialVersionUID = 1L;

  private final OAuthErrorType type;

  private final String description;

  private OAuthException(OAuthErrorType type, String description) {
    super(type.name() + ": " + description);
    this.type = type;
    this.description = description;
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

  public String getDescription() {
    return this.description;
  }

}

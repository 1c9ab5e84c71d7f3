package com.obvavik.base.oauth.core;

/**
 * The OAuth 2.0 error codes (RFC 6749) that the program raises; the constant name is the code on the wire.
 */
public enum OAuthErrorType {
  temporarily_unavailable
}

package com.obvavik.base.oauth.core;

/**
 * The OAuth 2.0 error codes (RFC 6749); the constant name is the code sent on the wire.
 */
public enum OAuthErrorType {
  invalid_request,
  invalid_client,
  invalid_grant,
  unauthorized_client,
  unsupported_grant_type,
  unsupported_response_type,
  invalid_scope,
  access_denied,
  server_error,
  temporarily_unavailable
}

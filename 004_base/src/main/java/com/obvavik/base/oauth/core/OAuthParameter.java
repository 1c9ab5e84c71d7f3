package com.obvavik.base.oauth.core;

/**
 * The OAuth 2.0 parameters; the constant name is the wire name and the declaration order is the
 * order in which responses write them.
 */
public enum OAuthParameter {
  access_token,
  token_type,
  expires_in,
  refresh_token,
  scope,
  state,
  code,
  error,
  error_description,
  client_id,
  client_secret,
  redirect_uri
}

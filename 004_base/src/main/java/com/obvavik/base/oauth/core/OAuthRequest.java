/*
 * Wraps one servlet request and exposes the OAuth parameters it carries, reading each one live
 * from the request by its parameter enum name. Basic credentials in the Authorization header are
 * parsed once, at construction, and when present they take precedence over the client_id and
 * client_secret parameters.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Used to access the parameters in the OAuth authorization request.
 *
 */
public abstract class OAuthRequest {

  private final HttpServletRequest request;
  /**
   * Null when the Authorization header yields no Basic credentials; the getClientId and
   * getClientSecret fallbacks depend on this.
   */
  private final HTTP.@Nullable BasicCredentials credentials;

  protected OAuthRequest(HttpServletRequest request) {
    this.request = request;
    this.credentials = HTTP.getBasicCredentials(request.getHeader("Authorization"));
  }

  /**
   * The enum constant's declared name is the HTTP parameter name, so a constant such as
   * redirect_uri must match the wire name exactly.
   */
  public @Nullable String getParameter(OAuthParameter parameter) {
    return this.request.getParameter(parameter.name());
  }

  public String getAuthorizationHeader() {
    return request.getHeader("Authorization");
  }

  public @Nullable String getAuthScheme() {
    String header = getAuthorizationHeader();
    return HTTP.getAuthScheme(header);
  }

  public String getContentType() {
    return request.getContentType();
  }

  public String getMethod() {
    return request.getMethod();
  }

  /**
   * The raw scope parameter, which may be null, is handed as it is to Scope.fromDelimitedString
   * for splitting.
   */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }

  public @Nullable String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  /**
   * A client that authenticates with Basic sees any client_id form parameter ignored.
   */
  public @Nullable String getClientId() {
    if (credentials != null)
      return credentials.username();

    return getParameter(OAuthParameter.client_id);
  }

  public @Nullable String getClientSecret() {
    if (credentials != null)
      return credentials.password();

    return getParameter(OAuthParameter.client_secret);
  }

}

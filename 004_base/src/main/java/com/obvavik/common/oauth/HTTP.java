package com.obvavik.common.oauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * Reads the HTTP {@code Authorization} header (RFC 7235): its scheme, Basic credentials
 * (RFC 7617) and Bearer token (RFC 6750).
 */
public final class HTTP {

  private HTTP() {}

  /**
   * The user name and password of Basic authentication.
   *
   * @param username the user name (for OAuth, the client id)
   * @param password the password (for OAuth, the client secret)
   */
  public record BasicCredentials(String username, String password) {}

  /** @return the scheme of the header ("Basic", "Bearer", ...), or null if none */
  public static @Nullable String getAuthScheme(@Nullable String authorizationHeader) {
    if (authorizationHeader == null) return null;
    String header = authorizationHeader.trim();
    if (header.isEmpty()) return null;
    int space = header.indexOf(' ');
    return space == -1 ? header : header.substring(0, space);
  }

  /** @return the credentials of a "Basic" header, or null if it isn't one or is malformed */
  public static @Nullable BasicCredentials getBasicCredentials(@Nullable String authorizationHeader) {
    String value = getValue(authorizationHeader, "Basic");
    if (value == null) return null;
    try {
      String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      if (colon == -1) return null;
      return new BasicCredentials(decoded.substring(0, colon), decoded.substring(colon + 1));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /** @return the token of a "Bearer" header, or null if it isn't one */
  public static @Nullable String getBearerToken(String authorizationHeader) {
    return getValue(authorizationHeader, "Bearer");
  }

  private static @Nullable String getValue(@Nullable String header, String scheme) {
    if (header == null || !scheme.equalsIgnoreCase(getAuthScheme(header))) return null;
    String value = header.trim().substring(scheme.length()).trim();
    return value.isEmpty() ? null : value;
  }
}

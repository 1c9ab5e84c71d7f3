package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import org.jspecify.annotations.Nullable;

/**
 * This class provides a method to create and validate anti CSRF tokens.
 * <br>
 * These tokens are encrypted session identifiers and therefore as long as the
 * session hasn't expired the tokens can be validated.
 *
 */
public final class AntiCSRFToken {

  /** This is the key alias used to encrypt the tokens */
  private static final String KEY_ALIAS = "csrf-gcm";

  /** The id of the session */
  private final String sessionId;

  /**
   * Initialise with the ID of the session.
   *
   * @param sessionId The ID of the user's session.
   */
  private AntiCSRFToken(String sessionId) {
    this.sessionId = sessionId;
  }

  public String sessionId() {
    return this.sessionId;
  }

  /**
   * Generate a token.
   *
   */
  public String generateToken() {
    return GCM.encryptSilently(KEY_ALIAS, this.sessionId, BinaryFormat.BASE_64_URL);
  }

  /**
   * Generate a token.
   *
   * @param sessionId The id of the session to associate the token with.
   */
  public static String generateToken(String sessionId) {
    AntiCSRFToken token = new AntiCSRFToken(sessionId);
    return token.generateToken();
  }

  /**
   * Parses a token.
   *
   * @param token The token to parse.
   */
  public static @Nullable AntiCSRFToken parse(String token) {
    // Returns null when the token cannot be decrypted or authenticated.
    String sessionId = GCM.decryptSilently(KEY_ALIAS, token, BinaryFormat.BASE_64_URL);
    return sessionId != null? new AntiCSRFToken(sessionId) : null;
  }
}

package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Manages authorization codes
 */
public final class CodeManager {

  /**
   * The singleton for the authorization code manager
   */
  private static final CodeManager SINGLETON = new CodeManager();

  /**
   * The maximum number of codes that will be stored
   */
  static final int MAX_CAPACITY = 10000;

  /**
   * Purges expired codes every 5 minutes, with the first run after 10.
   */
  private final MemoryTokenStorage<AuthorizationCode> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 5, TimeUnit.MINUTES);

  private CodeManager() {}

  /**
   * @return the manager
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Issue a new authorization code for the specified credentials
   *
   * @param clientId    the client ID
   * @param redirectURI the redirect uri
   * @param memberId    the member ID
   * @param scope       the scope that will be included
   *
   * @return the code
   *
   * @throws OAuthException When the code cannot be issued, for example when the limit has been reached already.
   */
  public String issue(String clientId, String redirectURI, long memberId, @Nullable String scope) throws OAuthException {
    // 16 random bytes in hex form a 32-character code.
    String code = Passwords.randomBytes(16, BinaryFormat.HEX);
    this.storage.store(new AuthorizationCode(code, clientId, redirectURI, memberId, scope != null ? scope : ""));
    return code;
  }

  public synchronized @Nullable AuthorizationCode consumeIfMatch(String code, String clientId, String redirectURI) {
    // look up the code (expiry is checked right after)
    AuthorizationCode r = this.storage.get(code);
    if (r == null) return null;
    // check match or expired – both must result in one-time use semantics
    boolean match = r.match(clientId, redirectURI);
    boolean expired = r.hasExpired();
    // A wrong client or redirect URI on an unexpired code leaves it in place, but an expired code
    // is removed whether or not it matches. A code that matches is consumed even if it has
    // expired.
    if (match || expired) {
      this.storage.remove(code);  // consume regardless
    }
    // Only a matching, unexpired code is returned, and each code can succeed at most once.
    return match && !expired ? r : null;
  }

  /**
   * Returns the authorization code with the specified code.
   *
   * @param  code the code
   *
   * @return the authorization code; <code>null</code> if no such code exists
   */
  public @Nullable AuthorizationCode get(String code) {
    return this.storage.get(code);
  }

  /**
   * @return the number of issued codes
   */
  public int size() {
    return this.storage.size();
  }

  /**
   * @return the maximum number of codes that can be stored before it denies to issue more
   */
  public static int getMaxCapacity() {
    return MAX_CAPACITY;
  }

  /**
   * @return the codes stored
   */
  public Collection<AuthorizationCode> getCodes() {
    // never null
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /**
   * Removes all expired codes.
   * @return number of codes purged
   */
  public int purge() {
    return this.storage.purge();
  }

  /**
   * Revoke all codes for the specified client ID
   *
   * @param  clientId the client ID to revoke codes for
   *
   * @return the number of codes revoked
   */
  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  public @Nullable OffsetDateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  /**
   * Removes all codes.
   * @return number of codes removed
   */
  public int clear() {
    return this.storage.removeAll();
  }

  /**
   * Cleans up state and stops scheduler.
   */
  public void destroy() {
    this.storage.destroy();
  }
}

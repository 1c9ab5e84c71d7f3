package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;

/**
 * An in-memory store of access tokens.
 */
public final class AccessTokenManager {

  /**
   * The maximum number of access tokens that will be stored
   */
  private static final int MAX_CAPACITY = 1000000;

  /**
   * Perform reusable-map purge at most every N successful reusable token issuances.
   */
  private static final int PURGE_EVERY_N_REUSABLE_ISSUES = 1000;

  /**
   * Counts successful reusable issuances since last purge.
   */
  private final AtomicInteger reusableIssuesSincePurge = new AtomicInteger(0);

  /**
   * Ensures reusable-map purge is not executed concurrently.
   */
  private final ReentrantLock purgeLock = new ReentrantLock();

  /**
   * Holds up to MAX_CAPACITY tokens and purges expired ones every 30 minutes, with the first run
   * after 60.
   */
  private final MemoryTokenStorage<AccessToken> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 30, TimeUnit.MINUTES);

  /**
   * Number of random bytes in a token.
   * Base64URL encoding of 24 octets -> 32 characters
   */
  private static final int ENTROPY_BYTES = 24;

  /**
   * The singleton for the access token manager
   */
  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  /**
   * Reusable tokens: allow reuse only if requested within this TTL.
   */
  private static final int CACHE_TTL_MINUTES = 5;

  /**
   * Composite key for per-(client, member, scope) reusable token caching.
   */
  private static final record TokenKey(String clientId, long memberId, String scope){}

  private static TokenKey keyOf(String clientId, long memberId, String scope) {
    return new TokenKey(clientId, memberId, scope);
  }

  /**
   * Cache de-duplication state:
   * Maps (clientId,memberId,scope) -> latest token string issued for that triple.
   */
  private final ConcurrentMap<TokenKey, String> latestTokenByKey = new ConcurrentHashMap<>();

  private AccessTokenManager() {}

  /**
   * @return the manager
   */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues an access token with the lifetime configured for the client.
   * @param client The client (provides client identifier)
   * @param memberId The ID of the member (subject)
   * @param scope The requested scope
   * @param reusable Whether the token can be reused for the same triple
   * @return The issued token
   * @throws OAuthException If the token cannot be stored
   */
  public AccessToken issue(Client client, long memberId, String scope, boolean reusable) throws OAuthException {
    String clientId = client.getIdentifier();
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime expires = now.plus(client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS), ChronoUnit.MILLIS);
    // 24 random bytes give 32 Base64URL characters, which is enough for the masked revoke to match
    // on the first and last four.
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, scope);
    this.storage.store(t);
    if (reusable) {
      // Only the latest token per triple is kept, so a newer reusable issue replaces the earlier
      // mapping while the earlier token stays valid in storage.
      this.latestTokenByKey.put(keyOf(clientId, memberId, scope), t.token());
      // purge only when the configured number of SUCCESSFUL reusable issuances is reached
      maybePurgeEveryNReusableIssues();
    }
    client.updateLastToken();
    return t;
  }

  /**
   * Return a reusable token for (client,member,scope) if one was already issued within CACHE_TTL_MINUTES
   * and is not expired. Applies scope matching.
   *
   * @return The reusable token, or null
   */
  public @Nullable AccessToken getReusable(Client client, long memberId, String scope) {
    String clientId = client.getIdentifier();
    TokenKey key = keyOf(clientId, memberId, scope);
    String tokenString = this.latestTokenByKey.get(key);
    // Expiry is checked here too, because the scavenger only runs periodically and the stored
    // entry may already be past its time.
    if (tokenString == null) return null;
    AccessToken t = this.storage.get(tokenString);
    if (t == null) {
      // remove(key, value) only drops the entry if it still points at this token, so a concurrent
      // newer issue for the same key is kept.
      this.latestTokenByKey.remove(key, tokenString);
      return null;
    }
    // Basic checks
    if (!clientId.equals(t.getClientId()) || memberId != t.getMemberId() || !scope.equals(t.scope())) {
      this.latestTokenByKey.remove(key, tokenString);
      return null;
    }
    OffsetDateTime now = OffsetDateTime.now();
    if (t.hasExpiredAt(now)) {
      this.latestTokenByKey.remove(key, tokenString);
      return null;
    }
    // TTL enforcement (5 minutes after issuance)
    OffsetDateTime issuedThreshold = now.minusMinutes(CACHE_TTL_MINUTES);
    // Reusable only if issued strictly within the last CACHE_TTL_MINUTES. At exactly five minutes
    // old it is no longer reused.
    if (t.issuedAt().isAfter(issuedThreshold)) {
      return t;
    }
    // No longer reusable; cleanup mapping
    this.latestTokenByKey.remove(key, tokenString);
    return null;
  }

  /**
   * Issues an access token with a specified lifetime in HOURS (absolute expiry from now).
   * @param clientId The id of the client
   * @param memberId The ID of the member (subject)
   * @param maxAgeHours The maximum age in hours
   * @return The issued token
   * @throws OAuthException When the token cannot be stored
   */
  public AccessToken issueInternal(String clientId, long memberId, long maxAgeHours) throws OAuthException {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime expires = now.plusHours(maxAgeHours);
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);
    // Internal tokens always get the scope "all" and are never put in the reusable map.
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, "all");
    this.storage.store(t);
    return t;
  }

  /**
   * Returns access token with the specified code.
   *
   * @param token  The access token
   *
   * @return the access token with the specified code.
   */
  public @Nullable AccessToken get(String token) {
    return this.storage.get(token);
  }

  /**
   * Look up the access token.
   *
   * <p>Version that does not cleanup the store when it has expired.
   *
   * @param token    The access token
   * @param clientId The ID of the client the token must have been issued to
   *
   * @return The access token, or null if the token does not exist, is expired or does not match the client.
   */
  public @Nullable AccessToken getIfMatch(String token, @Nullable String clientId) {
    AccessToken t = get(token);
    if (t == null || t.hasExpired()) return null;
    // A null clientId never matches, so this call only succeeds when a client is given.
    if (clientId != null && clientId.equals(t.getClientId())) return t;
    return null;
  }

  public @Nullable OffsetDateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  public int getTotalTokens() {
    return this.storage.size();
  }

  public List<AccessToken> listTokens(int from, int to) {
    return this.storage.tokens(from, to);
  }

  public Collection<AccessToken> listTokens() {
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /**
   * Revokes the given access token.
   *
   * @param token The access token
   *
   * @return the removed token, or <code>null</code> if no such token was stored.
   */
  public @Nullable AccessToken revoke(String token) {
    AccessToken removed = this.storage.remove(token);
    if (removed != null) {
      // Remove latest mapping for (client,member,scope)
      TokenKey key = keyOf(removed.getClientId(), removed.getMemberId(), removed.scope());
      this.latestTokenByKey.remove(key, token);
    }
    return removed;
  }

  public @Nullable AccessToken revoke(String maskedToken, String clientId, long memberId) {
    // Everything before the first '*' and after the last '*' is kept. If there is no '*', indexOf
    // gives -1 and substring throws.
    String start = maskedToken.substring(0, maskedToken.indexOf('*'));
    String end   = maskedToken.substring(maskedToken.lastIndexOf('*') + 1);
    // Ensure at least 8 characters were supplied
    if (start.length() + end.length() < 8) return null;
    // Remove and clean up reusable cache
    AccessToken removed = this.storage.remove(start, end, clientId, memberId);
    if (removed != null) {
      TokenKey key = keyOf(removed.getClientId(), removed.getMemberId(), removed.scope());
      this.latestTokenByKey.remove(key, removed.token());
    }
    return removed;
  }

  /**
   * Removes all expired tokens.
   *
   * @return The number of tokens purged.
   */
  public int purge() {
    // Purge the underlying store and keep the reusable mapping in sync.
    int purged = this.storage.purge();
    // If another thread holds the lock, the reusable map is skipped this time and is cleaned by a
    // later purge.
    purgeReusableLocked();
    return purged;
  }

  /**
   * Perform an incremental purge of the reusable token mapping only after N successful reusable issuances.
   * Ensures only one thread executes the purge at a time.
   */
  private void maybePurgeEveryNReusableIssues() {
    // Counts only reusable issuances that stored successfully, because storage.store throws before
    // reaching here when full.
    int count = this.reusableIssuesSincePurge.incrementAndGet();
    if (count < PURGE_EVERY_N_REUSABLE_ISSUES) return;
    if (!this.purgeLock.tryLock()) return;
    try {
      // This is checked again under the lock because another thread may have reset the counter
      // between the first check and the tryLock.
      if (this.reusableIssuesSincePurge.getAndSet(0) >= PURGE_EVERY_N_REUSABLE_ISSUES) {
        purgeReusable();
      }
    } finally {
      this.purgeLock.unlock();
    }
  }

  /**
   * Cleanup mapping entries whose referenced tokens are missing/expired/too old.
   */
  private void purgeReusableLocked() {
    if (!this.purgeLock.tryLock()) return;
    try {
      purgeReusable();
      this.reusableIssuesSincePurge.set(0);
    } finally {
      this.purgeLock.unlock();
    }
  }

  private void purgeReusable() {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime issuedThreshold = now.minusMinutes(CACHE_TTL_MINUTES);
    this.latestTokenByKey.forEach((key, tokenString) -> {
      AccessToken t = this.storage.get(tokenString);
      // The same three tests as getReusable: the token is gone, expired, or issued
      // CACHE_TTL_MINUTES or more ago.
      if (t == null || t.hasExpiredAt(now) || !t.issuedAt().isAfter(issuedThreshold)) {
        this.latestTokenByKey.remove(key, tokenString);
      }
    });
  }

  /**
   * Purge all tokens for a specified client ID
   *
   * @param  clientId the client ID to revoke tokens for
   *
   * @return the number of tokens revoked
   */
  public int revokeForClient(String clientId) {
    int count = this.storage.removeForClient(clientId);
    // Remove latest mappings for this client
    this.latestTokenByKey.keySet().removeIf(k -> clientId.equals(k.clientId()));
    return count;
  }

  public int revokeForMember(long memberId) {
    int count = this.storage.removeForMember(memberId);
    // Keep reusable map coherent
    this.latestTokenByKey.keySet().removeIf(k -> memberId == k.memberId());
    return count;
  }

  public List<AccessToken> listTokensByClient(String clientId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : this.storage.tokens()) {
      if (t.getClientId().equals(clientId)) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  public List<AccessToken> listTokensByMember(long memberId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : this.storage.tokens()) {
      if (memberId ==t.getMemberId()) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  public void destroy() {
    // Stop scavenger thread
    this.storage.destroy();
  }
}

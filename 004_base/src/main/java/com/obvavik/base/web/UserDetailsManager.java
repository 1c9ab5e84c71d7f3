/*
 * Caches UserDetails per member in a persistent cache, keyed by member ID plus an archived-groups
 * flag, and loads them through SecurityUtils on a miss. A null member gets the default details.
 * remove and removeAll also clear the MembershipCache, so both caches are invalidated together.
 */
package com.obvavik.base.web;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.LockRegistry;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;

import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of caching the user details.
 */
public final class UserDetailsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /**
   * Entries idle for a day are dropped from the "user-details" cache.
   */
  public static final CacheSpec<String, UserDetails> CACHE_SPEC = CacheSpec.of("user-details",
      String.class, UserDetails.class,10000L, 1024L)
      .withTimeToIdle(Duration.ofDays(1));

  private final PersistentCache<String, UserDetails> cache;

  public UserDetailsManager() {
    this.cache  = PersistentCache.getInstance(CACHE_SPEC);
  }

  /**
   * The key joins the ID and the flag, for example member 42 with archivedGroups true gives
   * "42-true". The write lock on that key covers the read, load and put together, so concurrent
   * misses for one key load from the database only once.
   */
  public UserDetails get(Database db, @Nullable Long memberId, boolean archivedGroups) {
    if (memberId == null) return SecurityUtils.getDefaultUserDetails();

    String key = memberId + "-" + archivedGroups;
    try (LockRegistry.AutoCloseableLock ignore = this.cache.acquireWriteLockOnKey(key)) {
      UserDetails details = this.cache.get(key);
      if (details == null) {
        LOGGER.debug("Loading user details from DB:    {}", key);
        details = SecurityUtils.getUserDetails(db, memberId, archivedGroups);
        this.cache.put(key, details);
        return details;
      } else {
        LOGGER.debug("Reading user details from cache: {}", key);
        return details;
      }
    }
  }

  /**
   * Reads the cache only and never loads. It returns null when memberId is null or the entry is
   * absent.
   */
  public @Nullable UserDetails get(@Nullable Long memberId, boolean archivedGroups) {
    if (memberId == null) return null;

    String key = memberId + "-" + archivedGroups;
    return this.cache.get(key);
  }

  /**
   * Any cached "-true" entry is accepted first. On a miss, it falls back to loading and caching
   * the "-false" variant through the locking method.
   */
  public UserDetails get(Database db, @Nullable Long memberId) {
    if (memberId == null) return SecurityUtils.getDefaultUserDetails();

    String key = memberId + "-true";
    UserDetails details = this.cache.get(key);
    if (details == null) return get(db, memberId, false);
    else {
      LOGGER.debug("Reading user details from cache: {}", key);
      return details;
    }
  }

  /**
   * Both key variants must be removed, since either may be cached for the member.
   */
  public void remove(Long memberId) {
    LOGGER.debug("Removing user details from cache: {}", memberId);
    this.cache.remove(memberId + "-true");
    this.cache.remove(memberId + "-false");
    new MembershipCache().remove(memberId);
  }

  public void removeAll() {
    LOGGER.debug("Removing all user details from cache");
    this.cache.clear();
    new MembershipCache().removeAll();
  }
}

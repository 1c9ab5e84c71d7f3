package com.obvavik.base.security;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks failed attempts per username, reset email and authenticator ID in persistent caches,
 * using randomized thresholds and lock periods.
 */
public final class AccountLockout {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);

  //---------------------------------------------
  //          Cache management
  //---------------------------------------------

  /** Login lockout cache */
  private static final PersistentCache<String, CachedLockout> CACHE_LOGIN
      = PersistentCache.getInstance(
          CacheSpec.of("account-lockout", String.class, CachedLockout.class, 10000, 1024));

  /** Reset password lockout cache */
  private static final PersistentCache<String, CachedLockout> CACHE_RESET_PWD
    = PersistentCache.getInstance(
        CacheSpec.of("reset-password-lockout", String.class, CachedLockout.class, 10000, 1024));

  /** Authenticator lockout cache */
  private static final PersistentCache<String, CachedLockout> CACHE_AUTHENTICATOR
    = PersistentCache.getInstance(
        CacheSpec.of("authenticator-lockout", String.class, CachedLockout.class, 10_000, 512));

  //---------------------------------------------
  //        Password lockout variables
  //---------------------------------------------

  /** Minimum bad logins before locking user account. */
  private static int minBadLogins;
  /** Maximum bad logins before locking user account. */
  private static int maxBadLogins;
  /** Minimum period in minutes the account stays locked */
  private static int minAccountLockout;
  /** Maximum period in minutes the account stays locked */
  private static int maxAccountLockout;

  private static final int DEFAULT_MIN_BAD_LOGINS = 5;
  private static final int DEFAULT_MAX_BAD_LOGINS = 10;
  private static final int DEFAULT_MIN_ACCOUNT_LOCKOUT = 30;
  private static final int DEFAULT_MAX_ACCOUNT_LOCKOUT = 60;

  private static final int ONE_MINUTE_IN_SECONDS = 60;

  /**
   * Used to generate highly secure and non-predictable random sequences as required
   * for security sensitive applications such as password generation.
   */
  private static final Random RANDOM = new SecureRandom();

  static {
    // Initialize variables based on settings
    retrieveSettings();
  }

  private AccountLockout() {}

  /**
   * Triggers the static initializer.
   */
  public static void init() {
    // The static initializer may be called without calling the
    // init method, however, we want it to be initialized before
    // the servlets are run.
  }

  /**
   * Can be called again to reload the settings, but records already cached keep the limits they
   * were created with.
   */
  public static void retrieveSettings() {
    minBadLogins     = GlobalSettings.getInt("minBadLogins", DEFAULT_MIN_BAD_LOGINS);
    maxBadLogins     = GlobalSettings.getInt("maxBadLogins", DEFAULT_MAX_BAD_LOGINS);
    minAccountLockout   = GlobalSettings.getInt("minAccountLockout", DEFAULT_MIN_ACCOUNT_LOCKOUT);
    maxAccountLockout   = GlobalSettings.getInt("maxAccountLockout", DEFAULT_MAX_ACCOUNT_LOCKOUT);
  }

  public static void unlockLogin(@Nullable String username) {
    if (username != null && !username.isEmpty()) {
      CACHE_LOGIN.remove(username);
    }
  }

  public static void unlockResetPassword(@Nullable String email) {
    if (email != null && !email.isEmpty()) {
      CACHE_RESET_PWD.remove(email);
    }
  }

  public static void unlockAuthenticator(@Nullable String authenticator) {
    if (authenticator != null && !authenticator.isEmpty()) {
      CACHE_AUTHENTICATOR.remove(authenticator);
    }
  }

  /**
   * Check if the account is locked.
   *
   * @param username The username to check
   * @return <code>true</code> if the account is locked, <code>false</code> otherwise
   */
  public static synchronized boolean isLoginLocked(@Nullable String username) {
    if (username == null || username.isEmpty()) return false;
    var cached = CACHE_LOGIN.get(username);
    // Stale entries are removed on read, so a later bad attempt starts a fresh record.
    if (cached == null || cached.isExpired()) {
      CACHE_LOGIN.remove(username);
      return false;
    }
    return cached.record().isLocked();
  }

  /**
   * Check if the account is locked.
   * To be used to lock authenticator ID codes (e.g. usernames)
   *
   * @param authenticator The authenticator ID
   * @return <code>true</code> if the account is locked, <code>false</code> otherwise
   */
  public static synchronized boolean isAuthenticatorLocked(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return false;
    var cached = CACHE_AUTHENTICATOR.get(authenticator);
    if (cached == null || cached.isExpired()) {
      CACHE_AUTHENTICATOR.remove(authenticator);
      return false;
    }
    return cached.record().isLocked();
  }

  /**
   * Check if the reset password account is locked.
   *
   * @param email The email to check
   * @return <code>true</code> if the account is locked, <code>false</code> otherwise
   */
  public static boolean isResetPasswordLocked(@Nullable String email) {
    if (email == null || email.isEmpty()) return false;
    var cached = CACHE_RESET_PWD.get(email);
    if (cached == null || cached.isExpired()) {
      CACHE_RESET_PWD.remove(email);
      return false;
    }
    return cached.record().isLocked();
  }

  /**
   * Increments the number of failed logins for a user.
   *
   * @param username the name of the user
   */
  public static synchronized void badLogin(@Nullable String username) {
    if (username == null || username.isEmpty()) return;
    var cached = CACHE_LOGIN.get(username);
    if (cached == null || cached.isExpired()) {
      // Both the attempt limit and the lock period are fixed when the record is created and keep
      // until it expires.
      cached = CachedLockout.create(generateMaxAllowedAttempts(), generateLockingPeriodSeconds());
    }
    cached.record().badAttempt(cached.lockPeriodSeconds());
    CACHE_LOGIN.put(username, cached);
    SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Failed login attempt for username " + username);
    LOGGER.warn("Failed Login Attempt for username {}", username);
    if (cached.record().isLocked()) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Locked login for username " + username);
      LOGGER.warn("Locked Login for username {}", username);
    }
  }

  /**
   * Increments the number of reset password failed logins for a user.
   *
   * @param email to lock
   */
  public static void badResetPassword(@Nullable String email) {
    // The "No Email" sentinel is never counted or locked.
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;
    var cached = CACHE_RESET_PWD.get(email);
    if (cached == null || cached.isExpired()) {
      cached = CachedLockout.create(generateMaxAllowedAttempts(), generateLockingPeriodSeconds());
    }
    cached.record().badAttempt(cached.lockPeriodSeconds());
    CACHE_RESET_PWD.put(email, cached);
    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
    SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Failed Reset Password Attempt for email");
  }

  /**
   * Increments the number of failed attempts at using an authenticator ID code.
   *
   * @param authenticator The authenticator ID
   */
  public static synchronized void badAuthenticator(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return;
    var cached = CACHE_AUTHENTICATOR.get(authenticator);
    if (cached == null || cached.isExpired()) {
      // Authenticator IDs use a fixed limit of 5 attempts instead of the configured range.
      cached = CachedLockout.create(5, generateLockingPeriodSeconds());
    }
    cached.record().badAttempt(cached.lockPeriodSeconds());
    CACHE_AUTHENTICATOR.put(authenticator, cached);
    LOGGER.warn("Failed authenticator attempt for ID {}", authenticator);
  }

  /**
   * Locks an email on too many failed password resets.
   *
   * @param email the email address
   */
  public static void lockResetPassword(@Nullable String email) {
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;
    var cached = CACHE_RESET_PWD.get(email);
    if (cached == null || cached.isExpired()) {
      cached = CachedLockout.create(generateMaxAllowedAttempts(), generateLockingPeriodSeconds());
    }
    cached.record().lock(cached.lockPeriodSeconds());
    CACHE_RESET_PWD.put(email, cached);
    SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Failed Reset Password Attempt for email " + email);
    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
  }

  /*
   * Internal to generate random account locking period when cache record is created.
   * We do not use a fixed value to make it more difficult for malicious agents
   * to guess account locking periods.
   */
  private static int generateLockingPeriodSeconds() {
    // Requires max > min, since nextInt throws when its bound is 0 or less. Defaults give 30 to 59
    // minutes, which is 1800 to 3540 seconds.
    return (minAccountLockout + RANDOM.nextInt(maxAccountLockout - minAccountLockout)) * ONE_MINUTE_IN_SECONDS;
  }

  /*
   * Internal to generate the maximum allowable attempts to log in when cache record is created.
   */
  private static int generateMaxAllowedAttempts() {
    // With the defaults this gives 5 to 9 attempts, because nextInt(5) never returns 5.
    return minBadLogins + (RANDOM.nextInt(maxBadLogins - minBadLogins));
  }

  private static final class LockoutRecord implements Serializable {

    private static final long serialVersionUID = 6688303727136721146L;

    private long nbOfAttempts = 0;

    private final long maxAllowedAttempts;

    private long endAccountLock = -1;

    public LockoutRecord(int max) {
      this.maxAllowedAttempts = max;
    }

    public void badAttempt(int timeToLiveInSeconds) {
      this.nbOfAttempts++;
      // Each further bad attempt after the limit pushes the lock end forward again.
      if (this.nbOfAttempts >= this.maxAllowedAttempts)
        this.endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000L);
    }

    public void lock(int timeToLiveInSeconds) {
      this.nbOfAttempts = this.maxAllowedAttempts;
      this.endAccountLock = System.currentTimeMillis() + (timeToLiveInSeconds * 1000L);
    }

    public boolean isLocked() {
      LOGGER.debug("nbOfAttempts: {}, this.maxAllowedAttempts: {}", nbOfAttempts, maxAllowedAttempts);
      LOGGER.debug("this.endAccountLock: {}", this.endAccountLock);

      if (this.endAccountLock == -1) {
        return false;
      }

      if (System.currentTimeMillis() < this.endAccountLock) {
        return true;
      }

      // Reset
      this.endAccountLock = -1;
      this.nbOfAttempts = 0;

      return false;
    }
  }

  /**
   * Internal record for cached lockout information.<p>
   * Implements {@link Serializable} to allow {@link PersistentCache} to save to disk.
   */
  private record CachedLockout(long cachedAt, LockoutRecord record, int lockPeriodSeconds,
                               long expiresAtMillis) implements CacheElement, Serializable {
    private static final long serialVersionUID = 20260225L;

    /**
     * Create a new cache record.<p>
     * Store an expiry time based on lock period seconds to drop long lived expired entries
     *
     * @param maxAttempts The maximum number of attempts before the account locks
     * @param lockPeriodSeconds The time to live period in seconds
     *
     * @return The new cache record.
     */
    static CachedLockout create(int maxAttempts, int lockPeriodSeconds) {
      // The cache entry expires one lock period after it is created, not after the last attempt,
      // so a lock set late in that window can be dropped early.
      long expiresAt = System.currentTimeMillis() + ((long) lockPeriodSeconds * 1000);
      return new CachedLockout(System.currentTimeMillis(),
          new LockoutRecord(maxAttempts), lockPeriodSeconds, expiresAt);
    }

    boolean isExpired() {
      return System.currentTimeMillis() > expiresAtMillis;
    }
  }

}

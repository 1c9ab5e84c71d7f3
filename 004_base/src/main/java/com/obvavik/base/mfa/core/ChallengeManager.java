package com.obvavik.base.mfa.core;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.model.Authenticator;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the pending challenges in memory; expired ones are purged when new ones are opened.
 */
public final class ChallengeManager {

  /**
   * The maximum number of pending challenges.
   */
  static final int MAX_CAPACITY = 10_000;

  private static final ChallengeManager SINGLETON = new ChallengeManager();

  private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();

  private ChallengeManager() {
  }

  public static ChallengeManager singleton() {
    return SINGLETON;
  }

  /**
   * Opens a challenge for the authenticator.
   *
   * @param authenticator the authenticator of the member
   * @param validity      how long the challenge stays open, in minutes
   * @param data          what the answer is checked against, or what the client needs
   * @return the new challenge
   * @throws MaxCapacityException if too many challenges are pending
   */
  public Challenge newChallenge(Authenticator authenticator, int validity, ChallengeData data) throws MaxCapacityException {
    // Expired challenges are purged only when the map is full. Otherwise they stay until looked up
    // or closed.
    if (this.challenges.size() >= MAX_CAPACITY) {
      this.challenges.values().removeIf(Challenge::hasExpired);
      if (this.challenges.size() >= MAX_CAPACITY) throw new MaxCapacityException("Too many pending challenges");
    }
    Challenge challenge = new Challenge(Passwords.randomBytes(16, BinaryFormat.HEX), authenticator.getMemberId(),
        authenticator.getId(), authenticator.getPublicId(), authenticator.getType(),
        Instant.now().plus(validity, ChronoUnit.MINUTES), data);
    this.challenges.put(challenge.getId(), challenge);
    return challenge;
  }

  /**
   * @return the open challenge with this ID, <code>null</code> if there is none or it has expired
   */
  public @Nullable Challenge get(@Nullable String id) {
    // A null ID returns null without a lookup, since ConcurrentHashMap rejects null keys.
    Challenge challenge = id != null ? this.challenges.get(id) : null;
    if (challenge != null && challenge.hasExpired()) {
      // An expired challenge is removed when looked up, so it can never be answered.
      this.challenges.remove(id);
      return null;
    }
    return challenge;
  }

  /**
   * Closes the challenge: it cannot be answered again.
   */
  public void remove(String id) {
    this.challenges.remove(id);
  }

  /**
   * Drops all pending challenges.
   */
  public void destroy() {
    // Open challenges can no longer be answered afterwards.
    this.challenges.clear();
  }

}

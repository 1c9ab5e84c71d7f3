package com.obvavik.base.mfa.core;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of asking for a challenge: the challenge, or an error.
 */
public final class ChallengeRequest {

  /**
   * Shared, since an error carries no challenge.
   */
  private static final ChallengeRequest ERROR = new ChallengeRequest(null);

  private final @Nullable Challenge challenge;

  private ChallengeRequest(@Nullable Challenge challenge) {
    this.challenge = challenge;
  }

  /**
   * @return a successful request for a challenge sent by SMS
   */
  public static ChallengeRequest smsSent(Challenge challenge) {
    // Builds the same object as sent; only the name differs.
    return new ChallengeRequest(challenge);
  }

  /**
   * @return a successful request for a challenge sent by email or given to the client
   */
  public static ChallengeRequest sent(Challenge challenge) {
    return new ChallengeRequest(challenge);
  }

  /**
   * @return a request that failed: no challenge could be issued
   */
  public static ChallengeRequest error() {
    return ERROR;
  }

  public boolean isSuccessful() {
    // Successful exactly when a challenge was issued.
    return this.challenge != null;
  }

  public @Nullable Challenge getChallenge() {
    return this.challenge;
  }

}

package com.obvavik.base.mfa.core;

/**
 * The outcome of checking the answer to a challenge.
 */
public enum ChallengeResult {
  SUCCESS,
  /**
   * In MFA, FAILURE counts towards lockout; ERROR does not.
   */
  FAILURE,
  ERROR,
  LOCKED_OUT
}

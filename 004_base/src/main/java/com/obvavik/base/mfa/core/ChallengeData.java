package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.UniversallyPrintable;

/**
 * Data attached to a challenge; secret data prints nothing that would give the answer away.
 */
public interface ChallengeData extends UniversallyPrintable {

  /**
   * @return whether the data must not be shown to the user
   */
  boolean isSecret();

}

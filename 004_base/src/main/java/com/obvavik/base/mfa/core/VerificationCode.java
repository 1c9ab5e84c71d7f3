package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.OutputPrinter;

import java.security.SecureRandom;

/**
 * A random one-time code sent to the member, the secret answer of a challenge.
 *
 * @param code the code
 */
public record VerificationCode(String code) implements ChallengeData {

  /**
   * The characters a code is made of.
   */
  public enum CodeType {
    DIGITS_ONLY
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * @param length the number of characters
   * @param type   the characters to use
   * @return a new random code
   */
  public static VerificationCode newCode(int length, CodeType type) {
    StringBuilder code = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // Each digit is uniform over 0 to 9 from SecureRandom, and leading zeros are kept, as in
      // "042917".
      code.append((char) ('0' + RANDOM.nextInt(10)));
    }
    return new VerificationCode(code.toString());
  }

  @Override
  public boolean isSecret() {
    // Secret: printing must not reveal the code.
    return true;
  }

  /**
   * Prints only the length of the code, never the code itself.
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("verification-code");
    out.field("length", this.code.length());
    out.endObject();
  }

  @Override
  public String toString() {
    // Overrides the record's default, which would show the code, so logs see only its length.
    return "VerificationCode[" + this.code.length() + " digits]";
  }
}

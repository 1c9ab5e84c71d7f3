package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.security.SecureRandom;

/**
 * Random secrets (codes, tokens, passwords) from a {@link SecureRandom}.
 */
public final class Passwords {

  private static final SecureRandom RANDOM = new SecureRandom();

  private Passwords() {}

  /** @return a text of the length given made of characters picked at random in the alphabet */
  public static String random(int length, char[] alphabet) {
    StringBuilder s = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      s.append(alphabet[RANDOM.nextInt(alphabet.length)]);
    }
    return s.toString();
  }

  /** @return the number of random bytes given, as text in the format given */
  public static String randomBytes(int nBytes, BinaryFormat format) {
    byte[] bytes = new byte[nBytes];
    RANDOM.nextBytes(bytes);
    return format.encode(bytes);
  }
}

package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests as 32 lower-case hexadecimal characters (identifiers, not security).
 */
public final class MD5 {

  private MD5() {}

  /** @return the MD5 digest of the UTF-8 bytes of the text, in lower-case hex */
  public static String hash(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new UnsupportedOperationException(ex);
    }
  }
}

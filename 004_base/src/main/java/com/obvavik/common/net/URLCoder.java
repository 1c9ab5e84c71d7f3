package com.obvavik.common.net;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding and decoding in UTF-8.
 */
public final class URLCoder {

  private URLCoder() {}

  /** @return the text encoded for a query value (spaces become '+') */
  public static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * Decodes the percent-escapes of a URI path; '+' stays a '+'.
   *
   * @throws IllegalArgumentException if an escape is malformed
   */
  public static String decode(String s) {
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}

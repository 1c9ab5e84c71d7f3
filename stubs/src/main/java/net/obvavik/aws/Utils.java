// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers for AWS requests.
 */
public final class Utils {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private Utils() {
  }

  /**
   * URI-encodes a string as AWS requires (RFC 3986): unreserved characters are kept, everything
   * else becomes <code>%XX</code> of its UTF-8 bytes.
   *
   * @param s            The string to encode.
   * @param encodeSlash  Whether '/' is encoded too.
   *
   * @return The encoded string.
   */
  public static String uriEncode(String s, boolean encodeSlash) {
    StringBuilder out = new StringBuilder(s.length());
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash)) {
        out.append(c);
      } else {
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return out.toString();
  }

}

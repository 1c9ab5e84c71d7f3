package com.obvavik.common.xml;

/**
 * XML helpers.
 */
public final class XMLUtils {

  private XMLUtils() {}

  /** @return the value escaped for a double-quoted attribute ({@code & < > "} and line breaks) */
  public static String escapeAttValue(String value) {
    StringBuilder out = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\n' -> out.append("&#xA;");
        case '\r' -> out.append("&#xD;");
        case '\t' -> out.append("&#x9;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }
}

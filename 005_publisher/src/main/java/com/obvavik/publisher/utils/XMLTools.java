package com.obvavik.publisher.utils;

/**
 * XML helpers for the publisher.
 */
public final class XMLTools {

  private XMLTools() {
  }

  /**
   * Escapes text to write as XML content or attribute value.
   *
   * @param text the text to escape
   * @return the text with {@code & < > " '} replaced by entities
   */
  public static String escape(String text) {
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&apos;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

}

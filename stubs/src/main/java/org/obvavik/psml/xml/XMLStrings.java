// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.xml;

import org.jspecify.annotations.Nullable;

/**
 * Escaping of strings for XML element content.
 */
public final class XMLStrings {

  private XMLStrings() {
  }

  /**
   * @return the text with {@code & < >} escaped
   */
  public static String text(String s) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * @return the escaped text, or null when the text is null
   */
  public static @Nullable String nullableText(@Nullable String s) {
    return s == null ? null : text(s);
  }
}

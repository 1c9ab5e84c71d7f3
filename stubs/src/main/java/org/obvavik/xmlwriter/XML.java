// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
package org.obvavik.xmlwriter;

/**
 * XML constants and escaping utilities.
 */
public final class XML {

  /** Whether an XML writer handles namespaces. */
  public enum NamespaceAware { Yes, No }

  private XML() {
  }

  /**
   * Escapes text for element content: {@code & < >}.
   *
   * @param text the text to escape
   * @return the escaped text
   */
  public static String escape(String text) {
    return escape(text, false, false);
  }

  /**
   * Escapes an attribute value, for single or double quotes: {@code & < > " '}.
   *
   * @param value the value to escape
   * @return the escaped value
   */
  public static String escapeAttr(String value) {
    return escape(value, true, true);
  }

  /** Escapes {@code & < >}, and {@code "} and {@code '} when asked. */
  public static String escape(String s, boolean quot, boolean apos) {
    StringBuilder out = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String r = switch (c) {
        case '&' -> "&amp;";
        case '<' -> "&lt;";
        case '>' -> "&gt;";
        case '"' -> quot ? "&quot;" : null;
        case '\'' -> apos ? "&apos;" : null;
        default -> null;
      };
      if (r != null && out == null) {
        out = new StringBuilder(s.length() + 16).append(s, 0, i);
      }
      if (out != null) {
        if (r != null) out.append(r); else out.append(c);
      }
    }
    return out == null ? s : out.toString();
  }
}

// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.xml;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;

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
    return XML.escape(s);
  }

  /**
   * @return the escaped text, or null when the text is null
   */
  public static @Nullable String nullableText(@Nullable String s) {
    return s == null ? null : text(s);
  }
}

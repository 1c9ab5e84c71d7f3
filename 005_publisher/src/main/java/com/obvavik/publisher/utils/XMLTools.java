package com.obvavik.publisher.utils;

import org.obvavik.xmlwriter.XML;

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
    // Attribute escaping also serves for content: escaped quotes are valid in text.
    return XML.escapeAttr(text);
  }

}

package com.obvavik.common.xml;

import org.obvavik.xmlwriter.XML;

/**
 * XML helpers.
 */
public final class XMLUtils {

  private XMLUtils() {}

  /** @return the value escaped for a double-quoted attribute ({@code & < > "} and line breaks) */
  public static String escapeAttValue(String value) {
    return XML.escape(value, true, false).replace("\n", "&#xA;").replace("\r", "&#xD;").replace("\t", "&#x9;");
  }
}

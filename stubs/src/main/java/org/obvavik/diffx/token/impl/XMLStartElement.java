// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token.impl;

import org.obvavik.diffx.token.XMLTokenType;

/**
 * The start of an element.
 */
public final class XMLStartElement extends TokenBase {

  /**
   * @param uri  the namespace URI, empty when none
   * @param name the local name
   */
  public XMLStartElement(String uri, String name) {
    super(XMLTokenType.START_ELEMENT, uri, name, "");
  }
}

// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token.impl;

import org.obvavik.diffx.token.XMLTokenType;

/**
 * The end of an element.
 */
public final class XMLEndElement extends TokenBase {

  /**
   * @param uri  the namespace URI, empty when none
   * @param name the local name
   */
  public XMLEndElement(String uri, String name) {
    super(XMLTokenType.END_ELEMENT, uri, name, "");
  }
}

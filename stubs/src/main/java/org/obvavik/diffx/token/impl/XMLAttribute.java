// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token.impl;

import org.obvavik.diffx.token.AttributeToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * An attribute.
 */
public final class XMLAttribute extends TokenBase implements AttributeToken {

  /**
   * An attribute with no namespace.
   *
   * @param name  the name
   * @param value the value
   */
  public XMLAttribute(String name, String value) {
    this("", name, value);
  }

  /**
   * @param uri   the namespace URI, empty when none
   * @param name  the local name
   * @param value the value
   */
  public XMLAttribute(String uri, String name, String value) {
    super(XMLTokenType.ATTRIBUTE, uri, name, value);
  }
}

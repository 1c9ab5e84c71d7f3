// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.html;

import org.obvavik.psml.xml.XMLText;

/**
 * A text node of an XHTML tree.
 */
public final class HTMLText extends XMLText implements HTMLNode {

  /**
   * @param text the text (unescaped)
   */
  public HTMLText(String text) {
    super(text);
  }
}

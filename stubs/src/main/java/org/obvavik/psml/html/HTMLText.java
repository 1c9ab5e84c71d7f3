// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.html;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A text node of an XHTML tree.
 */
public final class HTMLText implements HTMLNode {

  private final String text;

  /**
   * @param text the text (unescaped)
   */
  public HTMLText(String text) {
    this.text = text;
  }

  /**
   * @return the text (unescaped)
   */
  public String getText() {
    return this.text;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.writeText(this.text);
  }
}

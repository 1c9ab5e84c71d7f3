// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.model;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A text node of a PSML tree.
 */
public final class PSMLText implements PSMLNode {

  private final String text;

  /**
   * @param text the text (unescaped)
   */
  public PSMLText(String text) {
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

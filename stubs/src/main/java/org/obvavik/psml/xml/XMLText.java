// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.xml;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A text node of an XML tree.
 */
public abstract class XMLText implements XMLWritable {

  private final String text;

  /**
   * @param text the text (unescaped)
   */
  protected XMLText(String text) {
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

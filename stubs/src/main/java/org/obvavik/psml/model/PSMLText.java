// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.model;

import org.obvavik.psml.xml.XMLText;

/**
 * A text node of a PSML tree.
 */
public final class PSMLText extends XMLText implements PSMLNode {

  /**
   * @param text the text (unescaped)
   */
  public PSMLText(String text) {
    super(text);
  }
}

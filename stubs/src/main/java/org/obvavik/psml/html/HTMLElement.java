// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An XHTML element (no namespace) with its attributes and child nodes.
 */
public final class HTMLElement implements HTMLNode {

  private final String name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<HTMLNode> nodes = new ArrayList<>();

  /**
   * @param name the element name, for example "p"
   */
  public HTMLElement(String name) {
    this.name = name;
  }

  /**
   * @return the element name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the value of the attribute or null
   */
  public @Nullable String getAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * Sets an attribute, in document order.
   */
  public HTMLElement setAttribute(String name, String value) {
    this.attributes.put(name, value);
    return this;
  }

  /**
   * @return the child nodes (elements and text), modifiable
   */
  public List<HTMLNode> getNodes() {
    return this.nodes;
  }

  /**
   * Appends a child node.
   */
  public HTMLElement addNode(HTMLNode node) {
    this.nodes.add(node);
    return this;
  }

  /**
   * @return the concatenated text of all descendant text nodes
   */
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (HTMLNode node : this.nodes) {
      text.append(node instanceof HTMLElement e ? e.getText() : ((HTMLText) node).getText());
    }
    return text.toString();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.name, !this.nodes.isEmpty());
    for (Map.Entry<String, String> a : this.attributes.entrySet()) {
      xml.attribute(a.getKey(), a.getValue());
    }
    for (HTMLNode node : this.nodes) {
      node.toXML(xml);
    }
    xml.closeElement();
  }
}

// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A PSML element with its attributes and child nodes.
 */
public final class PSMLElement implements PSMLNode {

  /**
   * The PSML elements; {@link #UNKNOWN} stands for any other element.
   */
  public enum Name {
    ANCHOR, BLOCK, BLOCKXREF, BOLD, BR, CAPTION, CELL, COL, CONTENT, DESCRIPTION, DISPLAYTITLE,
    DOCUMENT, DOCUMENTINFO, FRAGMENT, FRAGMENTINFO, FRAGMENT_REF, HEADING, IMAGE, INLINE, ITALIC,
    ITEM, LABELS, LINK, LIST, LOCATOR, MARKDOWN, MEDIA_FRAGMENT, METADATA, MONOSPACE, NLIST, NOTE,
    NOTES, PARA, PLACEHOLDER, PREFORMAT, PROPERTIES, PROPERTIES_FRAGMENT, PROPERTY, REVERSEXREF,
    REVERSEXREFS, ROW, SECTION, SUB, SUP, TABLE, TITLE, TOC, UNDERLINE, URI, VALUE, VERSION,
    VERSIONS, XREF, XREF_FRAGMENT, UNKNOWN;

    private final String element = name().toLowerCase(Locale.ROOT).replace('_', '-');

    /**
     * @return the XML name of the element ("" for UNKNOWN)
     */
    public String element() {
      return this == UNKNOWN ? "" : this.element;
    }

    /**
     * @param element an XML element name
     * @return the matching name, or UNKNOWN
     */
    public static Name forElement(String element) {
      for (Name n : values()) {
        if (n != UNKNOWN && n.element.equals(element)) return n;
      }
      return UNKNOWN;
    }
  }

  private final Name name;

  private final String elementName;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<PSMLNode> nodes = new ArrayList<>();

  /**
   * @param name a known PSML element (not UNKNOWN)
   */
  public PSMLElement(Name name) {
    this.name = name;
    this.elementName = name.element();
  }

  /**
   * @param elementName the XML name of the element, known or not
   */
  public PSMLElement(String elementName) {
    this.name = Name.forElement(elementName);
    this.elementName = elementName;
  }

  /**
   * @return the element name
   */
  public Name getElement() {
    return this.name;
  }

  /**
   * @return whether this element has the given name
   */
  public boolean isElement(Name name) {
    return this.name == name;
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
  public PSMLElement setAttribute(String name, String value) {
    this.attributes.put(name, value);
    return this;
  }

  /**
   * @return the child nodes (elements and text), modifiable
   */
  public List<PSMLNode> getNodes() {
    return this.nodes;
  }

  /**
   * Appends a child node.
   */
  public PSMLElement addNode(PSMLNode node) {
    this.nodes.add(node);
    return this;
  }

  /**
   * @param names the names to match
   * @return the child elements having any of the names, in document order
   */
  public List<PSMLElement> getChildElements(Name... names) {
    List<PSMLElement> children = new ArrayList<>();
    for (PSMLNode node : this.nodes) {
      if (node instanceof PSMLElement e) {
        for (Name n : names) {
          if (e.name == n) {
            children.add(e);
            break;
          }
        }
      }
    }
    return children;
  }

  /**
   * @return the concatenated text of all descendant text nodes
   */
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (PSMLNode node : this.nodes) {
      text.append(node instanceof PSMLElement e ? e.getText() : ((PSMLText) node).getText());
    }
    return text.toString();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.elementName, !this.nodes.isEmpty());
    for (Map.Entry<String, String> a : this.attributes.entrySet()) {
      xml.attribute(a.getKey(), a.getValue());
    }
    for (PSMLNode node : this.nodes) {
      node.toXML(xml);
    }
    xml.closeElement();
  }
}

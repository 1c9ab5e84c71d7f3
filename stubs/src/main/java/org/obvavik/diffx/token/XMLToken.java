// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A token of an XML document, compared by type, namespace URI, name and value.
 */
public interface XMLToken {

  /**
   * @param token the token to compare with
   * @return whether both tokens have the same type, namespace URI, name and value
   */
  boolean equals(XMLToken token);

  /** @return the local name (empty for text) */
  String getName();

  /** @return the value: the attribute value or the text (empty for elements) */
  String getValue();

  /** @return the namespace URI, empty when none */
  String getNamespaceURI();

  /** @return the type of token */
  XMLTokenType getType();

  /**
   * Writes this token to an XML writer.
   *
   * @param xml the writer
   * @throws IOException if the writer fails
   */
  void toXML(XMLWriter xml) throws IOException;

  /**
   * Writes this token to an XML stream writer.
   *
   * @param xml the writer
   * @throws XMLStreamException if the writer fails
   */
  void toXML(XMLStreamWriter xml) throws XMLStreamException;
}

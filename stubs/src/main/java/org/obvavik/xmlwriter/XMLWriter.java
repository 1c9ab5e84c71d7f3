// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A streaming writer of well-formed XML.
 *
 * <p>The start tag of the last opened element stays open until content is written, so that
 * attributes can be added after {@link #openElement(String)}.
 */
public interface XMLWriter {

  /** Writes the XML declaration. */
  void xmlDecl() throws IOException;

  /** Opens an element. */
  void openElement(String name) throws IOException;

  /** Opens an element; whether it has children is only a layout hint. */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Opens an element in a namespace (namespace-aware writers only, others ignore the URI). */
  void openElement(@Nullable String uri, String name, boolean hasChildren) throws IOException;

  /** Adds an attribute to the open start tag. */
  void attribute(String name, String value) throws IOException;

  /** Adds an attribute with a decimal value to the open start tag. */
  void attribute(String name, int value) throws IOException;

  /** Adds an attribute in a namespace to the open start tag. */
  void attribute(@Nullable String uri, String name, String value) throws IOException;

  /** Writes an element holding only the specified text. */
  void element(String name, String text) throws IOException;

  /** Writes an empty element. */
  void emptyElement(String name) throws IOException;

  /** Writes escaped text. */
  void writeText(String text) throws IOException;

  /** Writes escaped text from a character array. */
  void writeText(char[] ch, int off, int len) throws IOException;

  /** Copies raw XML as is, without any check. */
  void writeXML(String rawXml) throws IOException;

  /** Closes the last opened element. */
  void closeElement() throws IOException;

  /** Binds a prefix to a namespace URI for the next opened element (namespace-aware writers only). */
  void setPrefixMapping(String uri, String prefix);

  /** Flushes the underlying writer. */
  void flush() throws IOException;

  /** Closes the underlying writer, leaving open elements as they are. */
  void close() throws IOException;
}

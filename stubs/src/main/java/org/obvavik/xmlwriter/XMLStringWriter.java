// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import org.jspecify.annotations.Nullable;

/**
 * An XML writer into a string; {@link #toString()} returns what has been written so far (a start
 * tag still open is returned without its closing {@code >}).
 */
public final class XMLStringWriter implements XMLWriter {

  private final StringWriter buffer = new StringWriter();
  private final XMLWriterImpl xml;

  /**
   * @param namespaces whether the writer handles namespaces
   */
  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this.xml = new XMLWriterImpl(this.buffer, namespaces == XML.NamespaceAware.Yes);
  }

  /** Runs a write that cannot fail on a string buffer. */
  private interface Write {
    void run() throws IOException;
  }

  private static void run(Write w) {
    try {
      w.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void xmlDecl() {
    run(this.xml::xmlDecl);
  }

  @Override
  public void openElement(String name) {
    run(() -> this.xml.openElement(name));
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    run(() -> this.xml.openElement(name, hasChildren));
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean hasChildren) {
    run(() -> this.xml.openElement(uri, name, hasChildren));
  }

  @Override
  public void attribute(String name, String value) {
    run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, int value) {
    run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(@Nullable String uri, String name, String value) {
    run(() -> this.xml.attribute(uri, name, value));
  }

  @Override
  public void element(String name, String text) {
    run(() -> this.xml.element(name, text));
  }

  @Override
  public void emptyElement(String name) {
    run(() -> this.xml.emptyElement(name));
  }

  @Override
  public void writeText(String text) {
    run(() -> this.xml.writeText(text));
  }

  @Override
  public void writeText(char[] ch, int off, int len) {
    run(() -> this.xml.writeText(ch, off, len));
  }

  @Override
  public void writeXML(String rawXml) {
    run(() -> this.xml.writeXML(rawXml));
  }

  @Override
  public void closeElement() {
    run(this.xml::closeElement);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

  @Override
  public String toString() {
    return this.buffer.toString();
  }
}

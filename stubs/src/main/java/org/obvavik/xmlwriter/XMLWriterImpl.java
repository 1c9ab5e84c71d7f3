// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * An XML writer over a {@link Writer}, ignoring namespaces (see {@link XMLWriterNSImpl} for the
 * namespace-aware one).
 */
public class XMLWriterImpl implements XMLWriter {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  private final Writer out;
  private final boolean namespaces;
  private final Deque<Element> elements = new ArrayDeque<>();
  /** Prefix mappings (prefix to URI) for the next opened element. */
  private final Map<String, String> pending = new LinkedHashMap<>();
  private boolean tagOpen = false;
  private int generated = 0;

  /**
   * @param out where the XML goes
   */
  public XMLWriterImpl(Writer out) {
    this(out, false);
  }

  XMLWriterImpl(Writer out, boolean namespaces) {
    this.out = out;
    this.namespaces = namespaces;
  }

  @Override
  public void xmlDecl() throws IOException {
    this.out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
  }

  @Override
  public void openElement(String name) throws IOException {
    open(null, name);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    open(null, name);
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean hasChildren) throws IOException {
    open(this.namespaces ? Objects.requireNonNullElse(uri, "") : null, name);
  }

  /** Opens an element; a null URI writes the name as given. */
  private void open(@Nullable String uri, String name) throws IOException {
    endTag();
    Element element = new Element();
    for (Map.Entry<String, String> m : this.pending.entrySet()) {
      if (!m.getValue().equals(bound(m.getKey()))) element.declared.put(m.getKey(), m.getValue());
    }
    this.pending.clear();
    this.elements.push(element);
    element.qname = name;
    if (uri != null && uri.isEmpty()) {
      if (!"".equals(bound(""))) element.declared.put("", "");
    } else if (uri != null) {
      String prefix = prefixFor(uri, true);
      if (prefix == null) {
        prefix = newPrefix();
        element.declared.put(prefix, uri);
      }
      if (!prefix.isEmpty()) element.qname = prefix + ':' + name;
    }
    this.out.write('<');
    this.out.write(element.qname);
    for (Map.Entry<String, String> d : element.declared.entrySet()) {
      writeAttribute(d.getKey().isEmpty() ? "xmlns" : "xmlns:" + d.getKey(), d.getValue());
    }
    this.tagOpen = true;
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    if (!this.tagOpen) throw new IllegalStateException("No open start tag for attribute " + name);
    writeAttribute(name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(name, Integer.toString(value));
  }

  @Override
  public void attribute(@Nullable String uri, String name, String value) throws IOException {
    if (!this.namespaces || uri == null || uri.isEmpty()) {
      attribute(name, value);
      return;
    }
    if (!this.tagOpen) throw new IllegalStateException("No open start tag for attribute " + name);
    String prefix = prefixFor(uri, false);
    if (prefix == null) {
      prefix = newPrefix();
      this.elements.element().declared.put(prefix, uri);
      writeAttribute("xmlns:" + prefix, uri);
    }
    writeAttribute(prefix + ':' + name, value);
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name, true);
    writeText(text);
    closeElement();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void writeText(String text) throws IOException {
    if (text.isEmpty()) return;
    endTag();
    this.out.write(XML.escape(text, false, false));
  }

  @Override
  public void writeText(char[] ch, int off, int len) throws IOException {
    writeText(new String(ch, off, len));
  }

  @Override
  public void writeXML(String rawXml) throws IOException {
    if (rawXml.isEmpty()) return;
    endTag();
    this.out.write(rawXml);
  }

  @Override
  public void closeElement() throws IOException {
    if (this.elements.isEmpty()) throw new IllegalStateException("No element to close");
    Element element = this.elements.pop();
    if (this.tagOpen) {
      this.out.write("/>");
      this.tagOpen = false;
    } else {
      this.out.write("</" + element.qname + '>');
    }
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    if (this.namespaces && !"xml".equals(prefix)) this.pending.put(prefix, uri);
  }

  @Override
  public void flush() throws IOException {
    this.out.flush();
  }

  @Override
  public void close() throws IOException {
    this.out.close();
  }

  private void endTag() throws IOException {
    if (this.tagOpen) {
      this.out.write('>');
      this.tagOpen = false;
    }
  }

  private void writeAttribute(String name, @Nullable String value) throws IOException {
    this.out.write(' ' + name + "=\"" + XML.escape(value == null ? "" : value, true, false) + '"');
  }

  /** @return the URI bound to the prefix in scope, or null. */
  private @Nullable String bound(String prefix) {
    for (Element e : this.elements) {
      String uri = e.declared.get(prefix);
      if (uri != null) return uri;
    }
    return prefix.isEmpty() ? "" : "xml".equals(prefix) ? XML_NS : null;
  }

  /** @return a prefix in scope bound to the URI, or null. */
  private @Nullable String prefixFor(String uri, boolean allowDefault) {
    if (XML_NS.equals(uri)) return "xml";
    for (Element e : this.elements) {
      for (Map.Entry<String, String> d : e.declared.entrySet()) {
        String prefix = d.getKey();
        if (d.getValue().equals(uri) && (allowDefault || !prefix.isEmpty()) && uri.equals(bound(prefix))) return prefix;
      }
    }
    return null;
  }

  private String newPrefix() {
    String prefix;
    do {
      prefix = "ns" + (++this.generated);
    } while (bound(prefix) != null);
    return prefix;
  }

  private static final class Element {
    private String qname = "";
    private final Map<String, String> declared = new LinkedHashMap<>();
  }
}

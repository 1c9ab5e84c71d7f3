package com.obvavik.base.diff;

import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.token.AttributeToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.XMLAttribute;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.NamespaceSet;

/**
 * Modifies the XML input with tracking information of the origin of each token.
 *
 * <p>This class is not thread-safe.
 *
 */
public class TrackerXMLOutput<T> {

  private static final String DIFF_NS_URI = "https://www.obvavik.org/diffx";
  private static final String TRACKER_NS_URI = "https://www.obvavik.org/diffx/track";

  /**
   * These prefixes are registered on the writer and declared on the first start element only.
   */
  private static final Namespace DIFF_NS = new Namespace(DIFF_NS_URI, "diff");
  private static final Namespace TRACKER_NS = new Namespace(TRACKER_NS_URI, "track");

  /**
   * The default uses toString of the origin, both for references and for the "origin" text
   * attribute.
   */
  private OriginReference<T> reference = Object::toString;
  private OriginAttributes<T> textFormat = (t) -> List.of(new XMLAttribute("origin", t.toString()));

  private boolean includeXMLDeclaration = false;

  /**
   * The XML writer used to produce the XML output.
   */
  private final XMLStreamWriter xml;

  /**
   * Stays false after the first document, so a second write call on the same instance does not
   * declare the namespaces again.
   */
  private boolean declareNamespace = true;

  /**
   * The cached attributes to add to the text of each origin
   */
  private final Map<T, List<AttributeToken>> attributesCache = new HashMap<>();

  private String element = "span";

  public TrackerXMLOutput(Writer w) {
    XMLOutputFactory output = XMLOutputFactory.newInstance();
    // Repairing mode lets the writer declare any namespaces the tokens use but that are not
    // declared yet.
    output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    try {
      this.xml = output.createXMLStreamWriter(w);
    } catch (XMLStreamException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public TrackerXMLOutput(OutputStream out) {
    XMLOutputFactory output = XMLOutputFactory.newInstance();
    output.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    try {
      this.xml = output.createXMLStreamWriter(out);
    } catch (XMLStreamException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public void setElement(Operator operator) {
    // Any operator other than DEL or INS gives "span". The insert and delete attributes on
    // elements are written only for "ins" and "del".
    this.element = toElement(operator);
  }

  private static String toElement(Operator operator) {
    return switch (operator) {
      case DEL -> "del";
      case INS -> "ins";
      default -> "span";
    };
  }

  public OriginAttributes<T> getTextFormat() {
    return textFormat;
  }

  /**
   * Sets the attributes of the text element if needed.
   *
   * @param textFormat the attributes of the text element.
   */
  public void setTextFormat(OriginAttributes<T> textFormat) {
    this.textFormat = textFormat;
  }

  /**
   * Sets the reference for a given Origin. A natural reference could be
   * an URI.
   *
   * @param reference the reference to use when outputting XML.
   */
  public void setReference(OriginReference<T> reference) {
    this.reference = reference;
  }

  /**
   * Specifies whether to output the XML declaration in the document.
   *
   * @param show <code>true</code> to include the XML declaration;
   *             <code>false</code> otherwise.
   */
  public final void setWriteXMLDeclaration(boolean show) {
    this.includeXMLDeclaration = show;
  }

  /**
   * Writes the sequence of tokens with tracking information.
   *
   * @param sequence the sequence of tokens to output.
   *
   * @throws DiffException If an error occurs.
   */
  public void write(TrackedSequence<T> sequence) throws DiffException {
    // Set the namespaces
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    namespaces.add(DIFF_NS);
    namespaces.add(TRACKER_NS);
    namespaces.add(sequence.getNamespaces());

    try {
      start(namespaces);
      for (TrackedToken<T> token : sequence) {
        write(token);
      }
      // Clear cache, just in case.
      this.attributesCache.clear();
    } catch (XMLStreamException ex) {
      throw new DiffException(ex);
    }
  }

  /**
   * Start the XML document.
   *
   * @param namespaces The namespaces to declare
   *
   * @throws XMLStreamException If thrown by the stream
   */
  private void start(NamespaceSet namespaces) throws XMLStreamException {
    if (this.includeXMLDeclaration) {
      this.xml.writeStartDocument("utf-8", "1.0");
    }
    for (Namespace namespace : namespaces) {
      String uri = namespace.getUri();
      // A namespace with an empty URI gets no prefix binding.
      if (!uri.isEmpty()) {
        this.xml.setPrefix(namespace.getPrefix(), uri);
      }
    }
  }

  private void write(TrackedToken<T> token) throws XMLStreamException {
    T origin = token.getOrigin();
    // On the first start element, declare the namespaces
    if (token.getType() == XMLTokenType.START_ELEMENT) {
      // The element is written before its namespace declarations and attributes, because a stream
      // writer accepts both only directly after a start element.
      token.toXML(this.xml);
      if (this.declareNamespace) {
        this.xml.writeNamespace(DIFF_NS.getPrefix(), DIFF_NS.getUri());
        this.xml.writeNamespace(TRACKER_NS.getPrefix(), TRACKER_NS.getUri());
        this.declareNamespace = false;
      }
      // Add origin if available
      if (origin != null) {
        String ref = this.reference.getReference(origin);
        if ("ins".equals(this.element)) {
          this.xml.writeAttribute(DIFF_NS_URI, "insert", ref);
        } else if ("del".equals(this.element)) {
          this.xml.writeAttribute(DIFF_NS_URI, "delete", ref);
        }
      }
    } else if (token.getType() == XMLTokenType.TEXT) {
      // Tracked text is wrapped in an element in the tracker namespace carrying the origin
      // attributes. Untracked text is written bare.
      if (origin != null) {
        this.xml.writeStartElement(TRACKER_NS_URI, this.element);
        for (AttributeToken attribute : getAttributes(origin)) {
          this.xml.writeAttribute(attribute.getName(), attribute.getValue());
        }
        token.toXML(this.xml);
        this.xml.writeEndElement();
      } else {
        token.toXML(this.xml);
      }
    } else if (token.getType() == XMLTokenType.ATTRIBUTE) {
      token.toXML(this.xml);
      // If no namespace URI, add a tracking attribute with the origin reference
      if (origin != null && token.getNamespaceURI().isEmpty()) {
        String ref = this.reference.getReference(origin);
        this.xml.writeAttribute(TRACKER_NS_URI, token.getName(), ref);
      }
    } else {
      token.toXML(this.xml);
    }
    // Flushing after each token makes output visible as it is written, at the cost of many small
    // writes.
    this.xml.flush();
  }

  private List<AttributeToken> getAttributes(T origin) {
    // Origins are cache keys, so they need consistent equals and hashCode.
    return this.attributesCache.computeIfAbsent(origin, o -> this.textFormat.attributes(o));
  }
}

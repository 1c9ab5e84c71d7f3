package com.obvavik.base.serial;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Writes printer output as XML. The ignore stack holds the option of every open object and
 * collection, so its depth follows the element nesting and each end call knows what its start did.
 */
public class XMLOutputPrinter extends OutputPrinter {

  /**
   * The writer used to send output to.
   */
  private final Writer out;

  /**
   * The XML Writer instance used to output XML.
   */
  private final XMLWriter xml;

  /**
   * Keep track of options which must be ignored (e.g. JSON and CSV)
   */
  private final Deque<ContextOption> ignore = new ArrayDeque<>();

  /**
   * Creates a new printer for XML using a {@link java.io.StringWriter}
   */
  public XMLOutputPrinter() {
    // Buffering into a StringWriter lets toString return the XML written so far.
    this(new StringWriter());
  }

  /**
   * Creates a new printer for XML writing to the specified writer.
   * 
   * @param out   the writer to print to
   */
  public XMLOutputPrinter(Writer out) {
    this.out = out;
    this.xml = new XMLWriterImpl(out);
  }

  /**
   * Creates a new printer for XML.
   * 
   * @param out   the writer to print to
   */
  public XMLOutputPrinter(XMLWriter out, Writer writer) {
    this.out = writer;
    this.xml = out;
  }

  /**
   * Creates a new printer for writing using the specified XMLWriter
   * 
   * @param out   the writer to print to
   */
  public XMLOutputPrinter(XMLWriter out) {
    // The writer is a no-op here, so toString returns the XML only when the given writer is an
    // XMLStringWriter.
    this.out = new NOPWriter();
    this.xml = out;
  }

  @Override
  public final OutputType getType() {
    return OutputType.XML;
  }

  @Override
  public final void field(String name, boolean value, FieldOption option) {
    this.field(name, Boolean.toString(value), option);
  }

  @Override
  public final void field(String name, long value, FieldOption option) {
    this.field(name, Long.toString(value), option);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    // Values are joined with commas, so {"a", "b"} becomes "a,b" and an empty array becomes an
    // empty string.
    this.field(name, String.join(",", values), option);
  }

  @Override
  public void field(String name, Iterable<String> value, FieldOption option) {
    this.field(name, String.join(",", value), option);
  }

  @Override
  public final void field(String name, String value, FieldOption option) {
    try {
      switch (option) {
        // XML_TEXT and XML_COPY ignore the name. XML_COPY writes the value as markup, while
        // XML_TEXT writes it as text. Any option not listed becomes an attribute of the current
        // element.
        case XML_TEXT   -> this.xml.writeText(value);
        case XML_ELEMENT-> this.xml.element(name, value);
        case XML_COPY   -> this.xml.writeXML(value);
        case JSON_ONLY  -> {/* ignore */}
        case CSV_ONLY   -> {/* ignore */}
        default         -> this.xml.attribute(name, value);
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to write field", ex);
    }
  }

  @Override
  public final void startObject(String name, ObjectOption option) {
    // Every startObject must be matched by one endObject, which pops this entry.
    this.ignore.push(option);
    try {
      // With XML_EMPTY the element is opened with the second argument false.
      this.xml.openElement(name, option != ObjectOption.XML_EMPTY);
    } catch (IOException ex) {
      throw new PrintException("Unable to open element", ex);
    }
  }

  @Override
  public final void endObject() {
    this.ignore.pop();
    try {
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new PrintException("Unable to close element", ex);
    }
  }

  @Override
  public final void startCollection(String name, CollectionOption option) {
    this.ignore.push(option);
    // JSON_ONLY collections open no element, so their content goes into the enclosing element.
    if (option != CollectionOption.JSON_ONLY) {
      try {
        this.xml.openElement(name, option != CollectionOption.XML_EMPTY);
      } catch (IOException ex) {
        throw new PrintException("Unable to open collection element for collection", ex);
      }
    }
  }

  @Override
  public final void endCollection() {
    // The innermost open context must be this collection. The popped option decides whether an
    // element has to be closed.
    ContextOption option = this.ignore.pop();
    if (option != CollectionOption.JSON_ONLY) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new PrintException("Unable to close element for collection", ex);
      }
    }
  }

  @Override
  public final void flush() {
    try {
      this.xml.flush();
    } catch (IOException ex) {
      throw new PrintException("Unable to flush XML writer", ex);
    }
  }

  @Override
  public void close() {
    try {
      this.xml.close();
    } catch (IOException ex) {
      throw new PrintException("Unable to close XML writer", ex);
    }
  }

  @Override
  public String toString() {
    // ensure it's flushed
    this.flush();
    // The underlying StringWriter is used first, and the XMLStringWriter only after that.
    if (this.out instanceof StringWriter) return this.out.toString();
    if (this.xml instanceof XMLStringWriter) return this.xml.toString();
    return super.toString();
  }

  private static class NOPWriter extends Writer {
    @Override
    public void write(char[] cbuf, int off, int len) { /* nop */ }
    @Override public void flush() { /* nop */ }
    @Override public void close() { /* nop */ }
  }

}

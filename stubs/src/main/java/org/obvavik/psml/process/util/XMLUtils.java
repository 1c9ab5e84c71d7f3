// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.process.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.psml.process.ProcessException;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML parsing for the PSML classes.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Parses the XML with a namespace-aware SAX parser.
   *
   * @param in the XML
   * @param handler receives the events
   * @throws ProcessException wrapping any SAX or I/O error
   */
  public static void parse(InputStream in, ContentHandler handler) throws ProcessException {
    try {
      reader(handler).parse(new InputSource(in));
    } catch (SAXException | IOException ex) {
      throw new ProcessException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * Returns a namespace-aware, non-validating SAX reader that loads no external DTD or entity.
   *
   * @param handler the content handler (also used as error handler when it is one)
   * @throws SAXException if no such reader can be made
   */
  public static XMLReader reader(ContentHandler handler) throws SAXException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      if (handler instanceof ErrorHandler eh) reader.setErrorHandler(eh);
      return reader;
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
  }
}

// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.berlioz.BerliozException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML utilities.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Parses the XML with a namespace-aware SAX parser into the handler.
   *
   * @param handler  The handler receiving the events.
   * @param xml      The XML to parse.
   * @param validate Whether the parser validates against the DTD.
   *
   * @throws BerliozException If the XML cannot be read or parsed.
   */
  public static void parse(DefaultHandler handler, Reader xml, boolean validate) throws BerliozException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(validate);
    try {
      factory.newSAXParser().parse(new InputSource(xml), handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new BerliozException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

}

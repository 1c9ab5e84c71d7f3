// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.content;

import java.io.IOException;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator of XML content for a service, called by the host for each request.
 */
public interface ContentGenerator {

  /**
   * Writes the content for the request.
   *
   * @param req The content request.
   * @param xml The XML writer for the output.
   *
   * @throws BerliozException If the generator fails.
   * @throws IOException      If thrown while writing.
   */
  void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException;

}

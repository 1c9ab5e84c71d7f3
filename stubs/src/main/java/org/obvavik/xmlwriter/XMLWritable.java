// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml the XML writer to use
   * @throws IOException if the writer fails
   */
  void toXML(XMLWriter xml) throws IOException;
}

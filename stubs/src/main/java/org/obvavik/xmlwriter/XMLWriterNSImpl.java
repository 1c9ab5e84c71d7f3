// Small replacement for the outside library org.obvavik.xmlwriter, written from the project's callers.
package org.obvavik.xmlwriter;

import java.io.Writer;

/**
 * A namespace-aware XML writer over a {@link Writer}: prefix mappings are declared on the next
 * opened element and namespaced names are written with the prefix in scope.
 */
public class XMLWriterNSImpl extends XMLWriterImpl {

  /**
   * @param out where the XML goes
   */
  public XMLWriterNSImpl(Writer out) {
    super(out, true);
  }
}

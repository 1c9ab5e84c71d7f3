// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * A parsed PSML template (a document template, or the template of one fragment type).
 */
public final class Template {

  private final String xml;

  private final Charset charset;

  Template(String xml, Charset charset) {
    this.xml = xml;
    this.charset = charset;
  }

  /**
   * Writes the PSML made from this template; an unknown parameter is an error.
   *
   * @param out where the PSML goes
   * @param params the parameter values
   * @throws IOException if the PSML cannot be written
   * @throws TemplateException if a parameter is unknown
   */
  public void process(PrintWriter out, Map<String, String> params) throws IOException, TemplateException {
    Processor processor = new Processor(this.charset);
    processor.setFailOnError(true);
    processor.process(new InputSource(new StringReader(this.xml)), out, params);
  }
}

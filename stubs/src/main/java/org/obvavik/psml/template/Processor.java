// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.util.XMLUtils;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a PSML template into PSML.
 *
 * <p>Template markup is in the {@link #NAMESPACE} namespace: {@code <t:param name="x"/>} is
 * replaced by the value of parameter x, {@code <t:fragment type="y">} holds the template of the
 * fragments of type y and is left out of a document, and any other template element is replaced
 * by its content. In attribute values, {@code {$paramx}} is replaced by the value of parameter x.
 */
public final class Processor {

  /** The namespace URI of template markup. */
  public static final String NAMESPACE = "https://www.obvavik.org/psml/template";

  private static final Pattern PARAMETER = Pattern.compile("\\{\\$param([^}]*)}");

  private final Charset charset;

  private boolean failOnError = false;

  /**
   * @param charset the encoding declared in the output
   */
  public Processor(Charset charset) {
    this.charset = charset;
  }

  /**
   * @param fail whether an unknown parameter is an error (otherwise it is left empty)
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Writes the PSML made from the template.
   *
   * @param template the template XML
   * @param out where the PSML goes
   * @param params the parameter values
   * @throws IOException if the template cannot be read or the PSML cannot be written
   * @throws TemplateException if the template is not well-formed, or uses an unknown parameter
   *     while failing on errors
   */
  public void process(InputSource template, PrintWriter out, Map<String, String> params) throws IOException, TemplateException {
    try {
      XMLReader reader = XMLUtils.reader(new Copier(out, params));
      reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
      reader.parse(template);
    } catch (SAXException ex) {
      if (ex.getException() instanceof TemplateException te) throw te;
      throw new TemplateException("Invalid template: " + ex.getMessage(), ex);
    }
    out.flush();
    if (out.checkError()) throw new IOException("Unable to write the template output");
  }

  private final class Copier extends DefaultHandler {

    private final PrintWriter out;
    private final Map<String, String> params;
    private final Deque<Boolean> written = new ArrayDeque<>();
    private int skip = 0;
    private boolean open = false;

    Copier(PrintWriter out, Map<String, String> params) {
      this.out = out;
      this.params = params;
    }

    @Override
    public void startDocument() {
      this.out.append("<?xml version=\"1.0\" encoding=\"").append(Processor.this.charset.name()).append("\"?>\n");
    }

    @Override
    public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
      if (this.skip > 0) {
        this.skip++;
      } else if (NAMESPACE.equals(uri)) {
        if ("param".equals(local)) {
          text(parameter(atts.getValue("name")));
          this.skip = 1;
        } else if ("fragment".equals(local) && !this.written.isEmpty()) {
          this.skip = 1;
        } else {
          this.written.push(false);
        }
      } else {
        closeStart();
        this.out.append('<').append(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          String name = atts.getQName(i);
          if ((name.equals("xmlns") || name.startsWith("xmlns:")) && NAMESPACE.equals(atts.getValue(i))) continue;
          this.out.append(' ').append(name).append("=\"").append(XML.escape(substitute(atts.getValue(i)), true, false)).append('"');
        }
        this.open = true;
        this.written.push(true);
      }
    }

    @Override
    public void endElement(String uri, String local, String qName) {
      if (this.skip > 0) {
        this.skip--;
      } else if (this.written.pop()) {
        if (this.open) this.out.append("/>");
        else this.out.append("</").append(qName).append('>');
        this.open = false;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.skip == 0) text(new String(ch, start, length));
    }

    private void text(String text) {
      closeStart();
      this.out.append(XML.escape(text));
    }

    private void closeStart() {
      if (this.open) this.out.append('>');
      this.open = false;
    }

    private String substitute(String value) throws SAXException {
      Matcher m = PARAMETER.matcher(value);
      StringBuilder result = new StringBuilder();
      while (m.find()) m.appendReplacement(result, Matcher.quoteReplacement(parameter(m.group(1))));
      return m.appendTail(result).toString();
    }

    private String parameter(@Nullable String name) throws SAXException {
      String value = name == null ? null : this.params.get(name);
      if (value == null && Processor.this.failOnError) {
        throw new SAXException(new TemplateException("Unknown template parameter: " + name));
      }
      return value == null ? "" : value;
    }
  }
}

// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.template;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses PSML template files (see {@link Processor} for the template markup).
 */
public final class TemplateFactory {

  private final Charset charset;

  private @Nullable String fragment;

  /**
   * @param charset the encoding of the template files
   */
  public TemplateFactory(Charset charset) {
    this.charset = charset;
  }

  /**
   * @param type the fragment type whose template {@link #parse(File)} returns, instead of the document
   */
  public void setFragment(String type) {
    this.fragment = type;
  }

  /**
   * @param f the document template file
   * @return the document template, or the template of the fragment type (null if the document has none)
   * @throws IOException if the file cannot be read
   * @throws TemplateException if the template is not well-formed
   */
  public @Nullable Template parse(File f) throws IOException, TemplateException {
    String xml = Files.readString(f.toPath(), this.charset);
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      if (this.fragment == null) return new Template(xml, this.charset);
      NodeList fragments = dom.getElementsByTagNameNS(Processor.NAMESPACE, "fragment");
      for (int i = 0; i < fragments.getLength(); i++) {
        Element e = (Element) fragments.item(i);
        if (this.fragment.equals(e.getAttribute("type"))) {
          Transformer copy = TransformerFactory.newInstance().newTransformer();
          copy.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          StringWriter out = new StringWriter();
          copy.transform(new DOMSource(e), new StreamResult(out));
          return new Template(out.toString(), this.charset);
        }
      }
      return null;
    } catch (SAXException | ParserConfigurationException | TransformerException ex) {
      throw new TemplateException("Invalid template " + f.getName() + ": " + ex.getMessage(), ex);
    }
  }
}

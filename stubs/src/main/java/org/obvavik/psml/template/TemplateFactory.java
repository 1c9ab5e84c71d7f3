// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.template;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
   * @param type the fragment type whose template {@link #parse(File)} looks for
   */
  public void setFragment(String type) {
    this.fragment = type;
  }

  /**
   * @param f the document template file
   * @return the template of the fragment type, or null if the document template has none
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
      NodeList fragments = dom.getElementsByTagNameNS(Processor.NAMESPACE, "fragment");
      for (int i = 0; i < fragments.getLength(); i++) {
        if (((Element) fragments.item(i)).getAttribute("type").equals(this.fragment)) return new Template();
      }
      return null;
    } catch (SAXException | ParserConfigurationException ex) {
      throw new TemplateException("Invalid template " + f.getName() + ": " + ex.getMessage(), ex);
    }
  }
}

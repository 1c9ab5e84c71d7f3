package net.obvavik.ai.prompt;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads prompt templates from XML, in the shape that they are printed:
 * <pre>{@code
 * <prompt-template id="summary" type="summary" max-tokens="1000" temperature="0.2" model="...">
 *   <system>You are ...</system>
 *   <user><text>Summarise in {{lang}}:</text><attachment ref="document"/></user>
 * </prompt-template>
 * }</pre>
 * Text directly inside <code>user</code> counts as a text part too.
 */
public final class XmlFormat {

  private XmlFormat() {
  }

  /**
   * @param file The XML file; the ID defaults to the file name without ".xml".
   *
   * @return The prompt template.
   *
   * @throws IOException    If the file cannot be read.
   * @throws ParseException If the file is not a valid prompt template.
   */
  public static PromptTemplate parse(File file) throws IOException, ParseException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any DOCTYPE makes parsing fail, which also shuts out external entities. A parser without
      // this feature throws ParserConfigurationException here. Both cases end as ParseException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = factory.newDocumentBuilder().parse(file).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      // ParseException has no constructor taking a cause, and initCause returns Throwable, hence
      // the cast.
      throw (ParseException) new ParseException("Invalid prompt XML " + file.getName() + ": " + ex.getMessage(), 0).initCause(ex);
    }
    PromptTemplate template = new PromptTemplate();
    String id = root.getAttribute("id");
    // A missing or empty id falls back to the file name, so "summary.xml" gives "summary". Only a
    // trailing lower-case ".xml" is removed.
    template.setId(id.isEmpty() ? file.getName().replaceFirst("\\.xml$", "") : id);
    if (root.hasAttribute("type")) template.setType(root.getAttribute("type"));
    if (root.hasAttribute("model")) template.setModel(root.getAttribute("model"));
    try {
      // Absent attributes leave the settings as PromptBase starts them.
      if (root.hasAttribute("max-tokens")) template.setMaxTokens(Integer.parseInt(root.getAttribute("max-tokens").trim()));
      if (root.hasAttribute("temperature")) template.setTemperature(Double.parseDouble(root.getAttribute("temperature").trim()));
    } catch (IllegalArgumentException ex) {
      throw (ParseException) new ParseException("Invalid prompt settings in " + file.getName() + ": " + ex.getMessage(), 0).initCause(ex);
    }
    // Only direct child elements count; unknown ones are ignored. A later system element replaces
    // an earlier one, and each user element appends its parts.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element e)) continue;
      if ("system".equals(e.getTagName())) template.setSystem(e.getTextContent().strip());
      else if ("user".equals(e.getTagName())) parseUser(e, template);
    }
    return template;
  }

  private static void parseUser(Element user, PromptTemplate template) throws ParseException {
    for (Node n = user.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e && "attachment".equals(e.getTagName())) {
        // A missing or empty ref fails the whole file.
        if (e.getAttribute("ref").isEmpty()) throw new ParseException("Attachment without ref", 0);
        template.addUser(new Attachment(e.getAttribute("ref")));
      } else if ((n instanceof Element e && "text".equals(e.getTagName())) || n.getNodeType() == Node.TEXT_NODE
          || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        // A text element, bare text and CDATA all become text parts. Whitespace-only text between
        // elements is dropped after stripping, and other elements are ignored.
        String text = n.getTextContent().strip();
        if (!text.isEmpty()) template.addUser(new TextTemplate(text));
      }
    }
  }

}

package com.obvavik.load;

import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.common.io.TemplateFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Step 9 of a load: checks each PSML file against the schematron of its document type, the
 * template file {@code psml/<type>/validation.sch} (found in the group's template, the global
 * template, then the default one). Rule contexts, asserts and reports are evaluated as XPath 1.0;
 * each failed assert or fired report is a warning of the thread. Files without a schematron are
 * skipped.
 */
public final class ValidateSchematron extends ProgressAction {

  /** The schematron file of a document type, in its PSML template folder. */
  static final String SCHEMATRON = "validation.sch";

  /**
   * @param dad the loading thread
   */
  public ValidateSchematron(LoadingThread dad) {
    super(dad);
  }

  @Override
  public String name() {
    return "Validate schematron";
  }

  /**
   * Validates the PSML files of the list.
   *
   * @param files the loaded files
   */
  public void run(List<IncomingFile> files) {
    // The template is resolved once and then used for every file.
    this.total = files.size();
    TemplateFiles template = new TemplateFiles(this.parent.getGroupOwner());
    for (IncomingFile file : files) {
      if (this.cancelled) return;
      this.current++;
      if (!file.getFile().isFile() || !file.getFile().getName().toLowerCase().endsWith(".psml")) continue;
      String type = file.getAttribute(FileAttribute.DOCUMENT_TYPE);
      // A file without a document type uses the default type, so the path is PSML_FOLDER + "/" +
      // type + "/validation.sch".
      File sch = template.findFile(PSMLFiles.PSML_FOLDER + "/" + (type == null ? PSMLFiles.DEFAULT_DOCTYPE : type) + "/" + SCHEMATRON);
      if (sch == null) continue;
      try {
        for (String message : validate(sch, file.getFile())) {
          this.parent.updateStatus(ProcessStage.Status.WARNING, "Schematron " + file.getPath() + ": " + message);
        }
      } catch (Exception ex) {
        this.parent.updateStatus(ProcessStage.Status.WARNING, "Unable to check " + file.getPath() + " with "
            + sch.getName() + ": " + ex.getMessage());
      }
    }
  }

  /**
   * @param schematron the schematron file
   * @param file       the XML file to check
   * @return the messages of the failed asserts and fired reports
   * @throws Exception if either file cannot be parsed or an XPath is invalid
   */
  static List<String> validate(File schematron, File file) throws Exception {
    Document sch = parse(schematron);
    Document doc = parse(file);
    Map<String, String> ns = new HashMap<>();
    // Every ns element in the schematron binds its prefix; when a prefix is declared twice, the
    // later one wins.
    for (Element e : elements(sch.getDocumentElement(), "ns")) ns.put(e.getAttribute("prefix"), e.getAttribute("uri"));
    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(new NamespaceContext() {
      @Override
      public String getNamespaceURI(String prefix) {
        // An undeclared prefix resolves to no namespace rather than raising an error.
        return ns.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
      }
      @Override
      public @Nullable String getPrefix(String uri) {
        // Only prefix to URI lookups are needed to evaluate the expressions, so the reverse
        // lookups return nothing.
        return null;
      }
      @Override
      public Iterator<String> getPrefixes(String uri) {
        return List.<String>of().iterator();
      }
    });
    List<String> messages = new ArrayList<>();
    for (Element rule : elements(sch.getDocumentElement(), "rule")) {
      StringBuilder context = new StringBuilder();
      // Each relative alternative becomes a descendant search, so "para | /document/title" becomes
      // "//para | /document/title".
      for (String part : rule.getAttribute("context").split("\\|")) {
        String p = part.trim();
        if (context.length() > 0) context.append(" | ");
        context.append(p.startsWith("/") ? p : "//" + p);
      }
      NodeList nodes = (NodeList) xpath.evaluate(context.toString(), doc, XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        // All descendant elements are returned, value-of included, so anything that is not an
        // assert or a report is skipped.
        for (Element check : elements(rule, null)) {
          boolean isAssert = "assert".equals(check.getLocalName());
          if (!isAssert && !"report".equals(check.getLocalName())) continue;
          boolean result = (Boolean) xpath.evaluate(check.getAttribute("test"), node, XPathConstants.BOOLEAN);
          // An assert fires when its test is false and a report when it is true, which is why
          // result is compared with isAssert.
          if (result != isAssert) messages.add(message(check, node, xpath));
        }
      }
    }
    return messages;
  }

  private static String message(Element check, Node node, XPath xpath) throws XPathExpressionException {
    StringBuilder text = new StringBuilder();
    for (Node n = check.getFirstChild(); n != null; n = n.getNextSibling()) {
      // value-of is evaluated against the context node of the rule; all other children add their
      // text.
      if (n instanceof Element e && "value-of".equals(e.getLocalName())) {
        text.append(xpath.evaluate(e.getAttribute("select"), node));
      } else {
        text.append(n.getTextContent());
      }
    }
    // Whitespace is collapsed, so "  Missing\n   title " becomes "Missing title".
    return text.toString().trim().replaceAll("\\s+", " ");
  }

  /** @return the descendant elements of the schematron with that local name (all if null) */
  private static List<Element> elements(Element parent, @Nullable String name) {
    List<Element> found = new ArrayList<>();
    // The "*" namespace matches schematron elements in any namespace; elements come in document
    // order.
    NodeList all = parent.getElementsByTagNameNS("*", name == null ? "*" : name);
    for (int i = 0; i < all.getLength(); i++) found.add((Element) all.item(i));
    return found;
  }

  private static Document parse(File file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for getLocalName and getElementsByTagNameNS to work.
    factory.setNamespaceAware(true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // A file with a DOCTYPE declaration fails to parse, and neither entities nor XIncludes are
    // expanded.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder().parse(file);
  }
}

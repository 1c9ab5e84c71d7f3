// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLText;
import org.obvavik.psml.process.util.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads PSML documents.
 */
public final class PSML {

  private PSML() {
  }

  /**
   * Parses a PSML document into a tree of elements.
   *
   * @param r the PSML XML
   * @return the root element (normally {@code document})
   * @throws IOException if the XML cannot be read or is not well-formed
   */
  public static PSMLElement load(Reader r) throws IOException {
    TreeBuilder builder = new TreeBuilder();
    try {
      XMLUtils.reader(builder).parse(new InputSource(r));
    } catch (SAXException ex) {
      throw new IOException("Unable to parse PSML: " + ex.getMessage(), ex);
    }
    if (builder.root == null) throw new IOException("No PSML element found");
    return builder.root;
  }

  private static final class TreeBuilder extends DefaultHandler {

    private final Deque<PSMLElement> stack = new ArrayDeque<>();

    private @Nullable PSMLElement root;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      PSMLElement e = new PSMLElement(uri.isEmpty() ? localName : qName);
      for (int i = 0; i < atts.getLength(); i++) {
        e.setAttribute(atts.getQName(i), atts.getValue(i));
      }
      if (this.stack.isEmpty()) this.root = e;
      else this.stack.peek().addNode(e);
      this.stack.push(e);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      this.stack.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      PSMLElement parent = this.stack.peek();
      if (parent == null) return;
      // Adjacent text events are joined into one text node.
      int last = parent.getNodes().size() - 1;
      if (last >= 0 && parent.getNodes().get(last) instanceof PSMLText t) {
        parent.getNodes().set(last, new PSMLText(t.getText() + new String(ch, start, length)));
      } else {
        parent.addNode(new PSMLText(new String(ch, start, length)));
      }
    }
  }
}

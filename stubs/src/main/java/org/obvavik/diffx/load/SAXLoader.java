// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.load;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.token.impl.XMLAttribute;
import org.obvavik.diffx.token.impl.XMLEndElement;
import org.obvavik.diffx.token.impl.XMLStartElement;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.Sequence;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads XML into a sequence of tokens with a SAX parser.
 *
 * <p>Each element gives a start token, its attribute tokens (sorted by namespace URI and name),
 * its content and an end token; text is split by the text tokenizer.
 */
public final class SAXLoader {

  private static final Pattern WORDS = Pattern.compile("\\s+|\\S+");

  /** The default tokenizer: words and whitespace runs. */
  private static final TextTokenizer DEFAULT_TOKENIZER = text -> {
    List<TextToken> tokens = new ArrayList<>();
    Matcher m = WORDS.matcher(text);
    while (m.find()) tokens.add(new CharactersToken(m.group()));
    return tokens;
  };

  private static final Comparator<XMLAttribute> ATTRIBUTE_ORDER =
      Comparator.comparing(XMLAttribute::getNamespaceURI).thenComparing(XMLAttribute::getName);

  private TextTokenizer tokenizer = DEFAULT_TOKENIZER;

  /** @param config the loading options: only the default exists, which this loader always applies */
  public void setConfig(DiffConfig config) {
  }

  /** @param tokenizer how to split text into tokens */
  public void setTextTokenizer(TextTokenizer tokenizer) {
    this.tokenizer = tokenizer;
  }

  /**
   * Loads an XML document.
   *
   * @param xml the XML to load
   * @return the tokens of the document
   * @throws DiffException if the XML cannot be parsed
   */
  public Sequence load(String xml) throws DiffException {
    Handler handler = new Handler();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new DiffException("Unable to load XML: " + ex.getMessage(), ex);
    }
    return handler.sequence;
  }

  private final class Handler extends DefaultHandler {

    private final Sequence sequence = new Sequence();
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.sequence.addNamespace(new Namespace(uri, prefix));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      flushText();
      this.sequence.add(new XMLStartElement(uri, localName));
      List<XMLAttribute> attributes = new ArrayList<>(atts.getLength());
      for (int i = 0; i < atts.getLength(); i++) {
        attributes.add(new XMLAttribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i)));
      }
      attributes.sort(ATTRIBUTE_ORDER);
      this.sequence.addAll(attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      flushText();
      this.sequence.add(new XMLEndElement(uri, localName));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    private void flushText() {
      if (this.text.isEmpty()) return;
      this.sequence.addAll(SAXLoader.this.tokenizer.tokenize(this.text.toString()));
      this.text.setLength(0);
    }
  }
}

// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
package org.obvavik.psml.diff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.load.TextTokenizer;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Splits text into word, whitespace and punctuation tokens that are equal when their normalized
 * keys are equal, while keeping their own characters.
 */
public final class LexicalTokenizer implements TextTokenizer {

  private static final Pattern LEXEMES =
      Pattern.compile("\\s+|[\\p{L}\\p{N}\\p{M}]+(?:['\u2019][\\p{L}\\p{N}\\p{M}]+)*|.");

  private final LexicalNormalizer normalizer;

  /**
   * @param normalizer computes the key that tokens are compared by
   */
  public LexicalTokenizer(LexicalNormalizer normalizer) {
    this.normalizer = normalizer;
  }

  @Override
  public List<TextToken> tokenize(CharSequence text) {
    List<TextToken> tokens = new ArrayList<>();
    Matcher m = LEXEMES.matcher(text);
    while (m.find()) {
      String lexeme = m.group();
      tokens.add(new LexicalToken(lexeme, this.normalizer.normalize(lexeme)));
    }
    return tokens;
  }

  /** A text token compared by its key. */
  private static final class LexicalToken implements TextToken {

    private final String text;
    private final String key;

    LexicalToken(String text, String key) {
      this.text = text;
      this.key = key;
    }

    @Override
    public boolean equals(XMLToken token) {
      return token instanceof LexicalToken t ? this.key.equals(t.key)
          : token.getType() == XMLTokenType.TEXT && this.text.equals(token.getValue());
    }

    @Override
    public boolean equals(@Nullable Object o) {
      return o instanceof LexicalToken t && this.key.equals(t.key);
    }

    @Override
    public int hashCode() {
      return this.key.hashCode();
    }

    @Override
    public String getCharacters() {
      return this.text;
    }

    @Override
    public String getName() {
      return "";
    }

    @Override
    public String getValue() {
      return this.text;
    }

    @Override
    public String getNamespaceURI() {
      return "";
    }

    @Override
    public XMLTokenType getType() {
      return XMLTokenType.TEXT;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.writeText(this.text);
    }

    @Override
    public void toXML(XMLStreamWriter xml) throws XMLStreamException {
      xml.writeCharacters(this.text);
    }

    @Override
    public String toString() {
      return '"' + this.text + '"';
    }
  }
}

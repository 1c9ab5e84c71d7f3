package com.obvavik.base.diff;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.Sequence;

/**
 * Utilities for diffing PSML token sequences.
 */
public final class PSMLDiffUtils {

  private PSMLDiffUtils() {
  }

  /**
   * Merges the text tokens found inside the named elements back into single tokens, so that
   * values such as a property value or the text of an xref are compared as a whole.
   *
   * @param sequence     the tokens
   * @param elementNames the local names of the elements whose text is merged
   * @return a new sequence with the same namespaces
   */
  public static Sequence untokenize(Sequence sequence, List<String> elementNames) {
    Sequence result = new Sequence();
    for (Namespace namespace : sequence.getNamespaces()) {
      result.addNamespace(namespace);
    }
    // Depth counts every element open inside a named element, so text in nested children is merged
    // too until the outermost named element closes.
    int depth = 0;
    @Nullable StringBuilder text = null;
    for (XMLToken token : sequence) {
      XMLTokenType type = token.getType();
      // Only text inside a named element is buffered; text outside one passes through unchanged.
      if (depth > 0 && type == XMLTokenType.TEXT) {
        if (text == null) text = new StringBuilder();
        text.append(((TextToken) token).getCharacters());
        continue;
      }
      // Buffered text is flushed before any other token so it keeps its place; for example "a",
      // "b" then an end tag gives "ab" then the end tag.
      if (text != null) {
        result.add(new CharactersToken(text.toString()));
        text = null;
      }
      if (type == XMLTokenType.START_ELEMENT && (depth > 0 || elementNames.contains(token.getName()))) {
        depth++;
      } else if (type == XMLTokenType.END_ELEMENT && depth > 0) {
        depth--;
      }
      result.add(token);
    }
    // Text still buffered when the sequence ends, as in an unbalanced sequence, is not lost.
    if (text != null) result.add(new CharactersToken(text.toString()));
    return result;
  }
}

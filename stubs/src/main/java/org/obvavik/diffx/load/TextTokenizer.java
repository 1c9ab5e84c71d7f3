// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.load;

import java.util.List;

import org.obvavik.diffx.token.TextToken;

/**
 * Splits the text of an XML document into the text tokens that are compared.
 */
@FunctionalInterface
public interface TextTokenizer {

  /**
   * @param text the text to split
   * @return the tokens, in order; their characters joined give the text back
   */
  List<TextToken> tokenize(CharSequence text);
}

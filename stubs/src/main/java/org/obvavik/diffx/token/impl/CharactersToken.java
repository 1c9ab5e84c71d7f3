// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token.impl;

import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * A run of text, equal to another with the same characters.
 */
public final class CharactersToken extends TokenBase implements TextToken {

  /**
   * @param text the characters
   */
  public CharactersToken(String text) {
    super(XMLTokenType.TEXT, "", "", text);
  }

  @Override
  public String getCharacters() {
    return getValue();
  }
}

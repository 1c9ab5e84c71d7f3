// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token;

/**
 * A text token.
 */
public interface TextToken extends XMLToken {

  /** @return the characters of the text, as in the source */
  String getCharacters();
}

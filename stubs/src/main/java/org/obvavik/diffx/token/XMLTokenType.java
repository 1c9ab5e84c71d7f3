// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.token;

/**
 * The kinds of XML tokens.
 */
public enum XMLTokenType {
  START_ELEMENT,
  END_ELEMENT,
  ATTRIBUTE,
  TEXT
}

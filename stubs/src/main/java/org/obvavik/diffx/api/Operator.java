// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.api;

/**
 * The operation applied to a token in an edit script.
 */
public enum Operator {
  /** The token is in both sequences. */
  MATCH,
  /** The token is only in the second (newer) sequence. */
  INS,
  /** The token is only in the first (older) sequence. */
  DEL
}

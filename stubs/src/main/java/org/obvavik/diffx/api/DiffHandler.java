// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx.api;

/**
 * Receives the edit script of a diff, one token at a time and in sequence order.
 *
 * @param <T> the type of token
 */
@FunctionalInterface
public interface DiffHandler<T> {

  /**
   * Handles one token of the edit script.
   *
   * @param operator whether the token matched, was inserted or deleted
   * @param token    the token (from the second sequence for MATCH and INS, from the first for DEL)
   */
  void handle(Operator operator, T token);
}

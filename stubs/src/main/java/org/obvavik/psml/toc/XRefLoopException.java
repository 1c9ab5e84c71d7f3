// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.toc;

/**
 * Thrown when the documents of a publication embed each other in a loop.
 */
public class XRefLoopException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the loop found
   */
  public XRefLoopException(String message) {
    super(message);
  }
}

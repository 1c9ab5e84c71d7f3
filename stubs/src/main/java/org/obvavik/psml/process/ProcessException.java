// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.process;

/**
 * Thrown when PSML processing fails.
 */
public class ProcessException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   * @param cause the underlying error
   */
  public ProcessException(String message, Throwable cause) {
    super(message, cause);
  }
}

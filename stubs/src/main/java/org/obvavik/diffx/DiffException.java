// Small replacement for the outside library org.obvavik.diffx, written from the project's callers.
package org.obvavik.diffx;

/**
 * Thrown when a diff cannot be loaded, computed or written.
 */
public class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  /** @param message what went wrong */
  public DiffException(String message) {
    super(message);
  }

  /** @param message what went wrong
   *  @param cause the underlying error */
  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }

  /** @param cause the underlying error */
  public DiffException(Throwable cause) {
    super(cause);
  }
}

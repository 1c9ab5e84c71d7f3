// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.template;

/**
 * Thrown when a PSML template is invalid or uses an unknown parameter.
 */
public class TemplateException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what is wrong
   */
  public TemplateException(String message) {
    super(message);
  }

  /**
   * @param message what is wrong
   * @param cause the underlying error
   */
  public TemplateException(String message, Throwable cause) {
    super(message, cause);
  }
}

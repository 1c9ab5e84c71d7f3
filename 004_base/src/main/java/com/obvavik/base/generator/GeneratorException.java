package com.obvavik.base.generator;

import java.io.Serial;

/**
 * Thrown by a generator when it cannot process a request.
 */
public class GeneratorException extends Exception {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * @param message the error message
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param message the error message
   * @param cause   the cause
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause the cause
   */
  public GeneratorException(Throwable cause) {
    super(cause);
  }

}

package com.obvavik.base.serial;

import java.io.Serial;

/**
 * Thrown when a printer cannot write its output.
 */
public class PrintException extends RuntimeException {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * @param message the error message
   * @param cause   the underlying I/O error
   */
  public PrintException(String message, Throwable cause) {
    super(message, cause);
  }

}

package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a transaction cannot be started.
 */
public class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public StartTransactionException(String message, @Nullable Throwable cause) {
    // Wraps the SQLException raised when auto-commit cannot be switched off.
    super(message, cause);
  }
}

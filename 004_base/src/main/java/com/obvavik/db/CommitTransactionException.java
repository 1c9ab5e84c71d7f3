package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a transaction cannot be committed.
 */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public CommitTransactionException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}

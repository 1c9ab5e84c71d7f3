package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a query could not be run.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /** @param message The reason. */
  public QueryFailedException(String message) {
    // GetCollectionException builds on this message-only form.
    super(message);
  }

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public QueryFailedException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}

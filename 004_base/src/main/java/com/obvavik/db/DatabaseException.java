package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when the database reports an error or refuses an operation.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  /** @param message The reason. */
  public DatabaseException(String message) {
    // The message becomes the text returned by getMessage().
    super(message);
  }

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public DatabaseException(String message, @Nullable Throwable cause) {
    // The cause may be null, and getCause() then returns null.
    super(message, cause);
  }
}

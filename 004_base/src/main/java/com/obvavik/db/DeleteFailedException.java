package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a row could not be deleted.
 */
public class DeleteFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public DeleteFailedException(String message, @Nullable Throwable cause) {
    // The cause may be null; the message still says which row failed.
    super(message, cause);
  }
}

package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when the database cannot be opened, or has been disabled.
 */
public class OpenDatabaseException extends DatabaseException {

  /**
   * A fixed serial version, since every Throwable is Serializable.
   */
  private static final long serialVersionUID = 1L;

  /** @param message The reason. */
  public OpenDatabaseException(String message) {
    super(message);
  }

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public OpenDatabaseException(String message, @Nullable Throwable cause) {
    // The cause may be null, which gives the same result as the message-only form.
    super(message, cause);
  }
}

package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a collection could not be loaded.
 */
public class GetCollectionException extends QueryFailedException {

  private static final long serialVersionUID = 1L;

  /** @param message The reason. */
  public GetCollectionException(String message) {
    super(message);
  }

  /**
   * @param message The reason.
   * @param cause   The error behind it.
   */
  public GetCollectionException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}

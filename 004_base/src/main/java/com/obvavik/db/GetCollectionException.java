package com.obvavik.db;

/**
 * Thrown when a collection could not be loaded.
 */
public class GetCollectionException extends QueryFailedException {

  private static final long serialVersionUID = 1L;

  /** @param message The reason. */
  public GetCollectionException(String message) {
    // There is no cause form here, so only the message carries the reason.
    super(message);
  }
}

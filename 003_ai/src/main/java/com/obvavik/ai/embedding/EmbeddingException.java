package com.obvavik.ai.embedding;

/**
 * Exception thrown when there is an error during the embedding process.
 *
 */
public final class EmbeddingException extends Exception {

  public EmbeddingException(String message) {
    super(message);
  }

  /**
   * Keeps the cause, so the original stack trace can be inspected.
   */
  public EmbeddingException(String message, Exception cause) {
    super(message, cause);
  }

}

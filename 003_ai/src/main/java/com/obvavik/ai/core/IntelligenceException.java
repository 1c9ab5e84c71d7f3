package com.obvavik.ai.core;

/**
 * A failure of the AI features, for example of a model provider (unchecked).
 */
public class IntelligenceException extends RuntimeException {

  public IntelligenceException(String message) {
    super(message);
  }

  public IntelligenceException(String message, Throwable cause) {
    super(message, cause);
  }
}

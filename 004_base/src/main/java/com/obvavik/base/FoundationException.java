package com.obvavik.base;

import org.jspecify.annotations.Nullable;

/**
 * Base class for exceptions thrown by this library.
 */
public class FoundationException extends Exception {

  /**
   * If the class is Serialized, the version of the serialized file
   */
  private static final long serialVersionUID = -3419995257464029274L;

  /**
   * Creates a new exception.
   */
  public FoundationException() {
    // Creates an exception with neither a message nor a cause.
    super();
  }

  /**
   * Creates a new exception.
   * @param message the message associated with the exception.
   */
  public FoundationException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   * @param cause   the cause associated with the exception.
   */
  public FoundationException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates a new exception.
   * @param message the message associated with the exception.
   * @param cause   the cause associated with the exception.
   */
  public FoundationException(String message, @Nullable Throwable cause) {
    // The cause may be null, giving an exception with a message but no cause.
    super(message, cause);
  }

}

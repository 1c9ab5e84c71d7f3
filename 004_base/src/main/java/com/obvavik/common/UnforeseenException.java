package com.obvavik.common;

/**
 * Wraps a checked exception that cannot happen where it is caught (for example an
 * {@code IOException} from an in-memory writer).
 */
public final class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param cause the exception that was not expected */
  public UnforeseenException(Throwable cause) {
    super(cause);
  }
}

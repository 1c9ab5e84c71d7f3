package com.obvavik.base.document;

import com.obvavik.base.FoundationException;

/**
 * The content of a URI could not be resolved, fetched or adjusted.
 *
 * <p>Not an IOException: callers catch both separately.
 */
public class URIException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * The constructors mirror the superclass so the underlying failure can be kept as the cause.
   */
  public URIException(String message) {
    super(message);
  }

  public URIException(Throwable cause) {
    super(cause);
  }

  public URIException(String message, Throwable cause) {
    super(message, cause);
  }
}

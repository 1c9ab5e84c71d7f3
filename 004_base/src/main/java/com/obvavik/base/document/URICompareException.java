package com.obvavik.base.document;

/**
 * Two versions of a document could not be compared; a side-by-side comparison may still work.
 */
public class URICompareException extends URIException {

  private static final long serialVersionUID = 1L;

  /**
   * Only a message: no cause is kept.
   */
  public URICompareException(String message) {
    super(message);
  }
}

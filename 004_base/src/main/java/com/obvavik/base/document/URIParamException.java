package com.obvavik.base.document;

/**
 * A version, compare or URI id given as parameter is not valid for the document.
 */
public class URIParamException extends URIException {

  private static final long serialVersionUID = 1L;

  /**
   * Only a message: a bad parameter has no underlying cause.
   */
  public URIParamException(String message) {
    super(message);
  }
}

package com.obvavik.base.rule;

/**
 * The result of fetching the content of a URI.
 */
public enum URIFetcherStatus {

  /** Nothing has been fetched yet. */
  UNDEFINED,

  /** The content is available. */
  SUCCESS,

  /** The resource does not exist. */
  NOT_FOUND
}

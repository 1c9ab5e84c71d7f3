package com.obvavik.base.generator;

/**
 * The outcome of a generator.
 */
public enum GeneratorStatus {

  /** Processed normally. */
  OK,

  /** Accepted for processing in the background. */
  ACCEPTED,

  /** A new resource was created. */
  CREATED,

  /** The request was invalid. */
  BAD_REQUEST,

  /** The generator failed. */
  SERVER_ERROR,

  /** The requested function is not implemented. */
  NOT_IMPLEMENTED,

  /** The service is not available. */
  UNAVAILABLE

}

package com.obvavik.base.generator;

/**
 * An error reported by a generator or a servlet: a numeric ID and a default message.
 */
public interface ErrorID {

  /**
   * @return the numeric ID of this error.
   */
  int id();

  /**
   * @return the default message for this error.
   */
  String message();

}

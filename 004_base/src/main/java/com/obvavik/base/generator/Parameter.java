package com.obvavik.base.generator;

/**
 * A named request parameter that can validate its values.
 */
public interface Parameter {

  /**
   * @return the name of the parameter in the request
   */
  String getName();

  /**
   * @param value the value to check
   *
   * @return whether the value is valid for this parameter
   */
  boolean isValid(String value);

}

package com.obvavik.base.generator;

/**
 * Validates the value of a request parameter.
 */
@FunctionalInterface
public interface ParameterValidator {

  /**
   * @param value the value to check
   *
   * @return whether the value is valid
   */
  boolean isValid(String value);

}

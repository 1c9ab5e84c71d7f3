/*
 * Holds a JSON error body that Jackson deserializes into a type string and a nested ApiError.
 * Equality covers both fields, while the string form shows only the error.
 */
package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ErrorResponse {

  private final String type;
  private final ApiError error;

  /**
   * Jackson binds the "type" and "error" properties through this constructor, and each field stays
   * null when the body leaves it out.
   */
  @JsonCreator
  public ErrorResponse(@JsonProperty("type")  String type, @JsonProperty("error") ApiError error) {
    this.type = type;
    this.error = error;
  }

  public String type() {
    return type;
  }

  public ApiError error() {
    return error;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    ErrorResponse that = (ErrorResponse) o;
    return Objects.equals(type, that.type) && Objects.equals(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, error);
  }

  @Override
  public String toString() {
    // Delegates to the error, and yields "null" when the body had no "error"
    // property.
    return String.valueOf(error);
  }
}

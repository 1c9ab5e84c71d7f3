package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error of an error response, for example {@code {"type":"invalid_request_error","message":"..."}}.
 *
 * @param type    the error type
 * @param message the error message
 */
public record ApiError(@JsonProperty("type") String type, @JsonProperty("message") String message) {

  @Override
  public String toString() {
    // Gives "type: message", for example "invalid_request_error: ...".
    return this.type + ": " + this.message;
  }
}

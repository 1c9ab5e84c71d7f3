package com.obvavik.ai.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.net.http.HttpResponse;

import org.jspecify.annotations.Nullable;

public final class JsonHelper {

  private final static ObjectMapper MAPPER = new ObjectMapper();

  private JsonHelper() {
  }

  /**
   * Extract the message from a JSON error
   *
   * @param json     the JSON content.
   * @param fallback the message to use if the message could not be extracted
   * @return the message.
   */
  public static String extractMessage(@Nullable String json, String fallback) {
    if (json == null || json.isBlank())
      return fallback;
    try {
      JsonNode node = MAPPER.readTree(json);
      // Returns "unknown", not the fallback, when the JSON is valid but has no usable "message".
      return node.path("message").asText("unknown");
    } catch (Exception e) {
      return fallback;
    }
  }

  public static String getMessage(HttpResponse<String> response) {
    try {
      JsonNode node = MAPPER.readTree(response.body());
      // Falls back to the status code when the body is not JSON or has no message.
      return node.path("message").asText("status code is " + response.statusCode());
    } catch (Exception e) {
      return "status code is " + response.statusCode();
    }
  }

  public static JsonNode getPathFromJson(String json, String path) {
    try {
      // Returns MissingNode instead of throwing when the JSON is invalid, so callers can chain
      // path lookups.
      return MAPPER.readTree(json).path(path);
    } catch (Exception ex) {
      return MissingNode.getInstance();
    }
  }

}

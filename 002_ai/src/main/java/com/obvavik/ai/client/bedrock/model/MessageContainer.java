/*
 * Immutable Jackson-bound pair of a container id and its "expires_at" value, both kept as raw
 * strings and null when the JSON omits them.
 */
package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MessageContainer {
  private final String expiresAt;
  private final String id;

  @JsonCreator
  public MessageContainer(@JsonProperty("id") String id, @JsonProperty("expires_at") String expiresAt) {
    this.id = id;
    this.expiresAt = expiresAt;
  }

  public String getId() {
    return id;
  }

  public String getExpiresAt() {
    return expiresAt;
  }
}

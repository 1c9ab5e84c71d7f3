/*
 * Carries token accounting for a message reply. Input and output counts and the service tier are
 * bound through the constructor, while cache counters and the nested cache-creation breakdown are
 * written from their annotated JSON properties. The int counters keep 0 when the JSON omits them,
 * and the nested objects stay null. CacheCreation splits cache-write tokens into the 1h and 5m
 * ephemeral buckets, and ServerToolUse counts web search requests.
 */
package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public final class MessageUsage {

  private final int inputTokens;
  private final int outputTokens;
  @JsonProperty("cache_creation")
  private @Nullable CacheCreation cacheCreation;
  @JsonProperty("cache_creation_input_tokens")
  private int cacheCreationInputTokens = 0;
  @JsonProperty("cache_read_input_tokens")
  private int cacheReadInputTokens = 0;
  private final String serviceTier;
  private @Nullable ServerToolUse serverToolUse;

  /**
   * A primitive int parameter whose property is missing receives 0 under Jackson's default
   * settings, so a body with only "input_tokens": 12 yields outputTokens 0.
   */
  @JsonCreator 
  public MessageUsage(@JsonProperty("input_tokens")int inputTokens,
                      @JsonProperty("output_tokens")int outputTokens,
                      @JsonProperty("service_tier")String serviceTier) {
    this.inputTokens = inputTokens;
    this.outputTokens = outputTokens;
    this.serviceTier = serviceTier;
  }

  public int getInputTokens() {
    return inputTokens;
  }

  public int getOutputTokens() {
    return outputTokens;
  }

  public int getCacheCreationInputTokens() {
    return cacheCreationInputTokens;
  }

  public int getCacheReadInputTokens() {
    return cacheReadInputTokens;
  }

  public String getServiceTier() {
    return serviceTier;
  }

  public @Nullable CacheCreation getCacheCreation() {
    return cacheCreation;
  }

  /**
   * Package-private, so only code in this package can replace the breakdown after deserialization.
   */
  void setCacheCreation(CacheCreation cacheCreation) {
    this.cacheCreation = cacheCreation;
  }

  @Override
  public String toString() {
    return "Usage{" +
        "inputTokens=" + inputTokens +
        ", outputTokens=" + outputTokens +
        ", cacheCreation=" + cacheCreation +
        ", cacheCreationInputTokens=" + cacheCreationInputTokens +
        ", cacheReadInputTokens=" + cacheReadInputTokens +
        ", serviceTier='" + serviceTier + '\'' +
        ", serverToolUse=" + serverToolUse +
        '}';
  }

  /**
   * Both buckets start at 0 and take their values from the snake_case JSON keys, e.g.
   * "ephemeral_5m_input_tokens": 300 sets only the 5m count.
   */
  public static final class CacheCreation {

    @JsonProperty("ephemeral_1h_input_tokens")
    int ephemeral1hInputTokens = 0;
    @JsonProperty("ephemeral_5m_input_tokens")
    int ephemeral5mInputTokens = 0;

    void setEphemeral1hInputTokens(int ephemeral1hInputTokens) {
      this.ephemeral1hInputTokens = ephemeral1hInputTokens;
    }

    void setEphemeral5mInputTokens(int ephemeral5mInputTokens) {
      this.ephemeral5mInputTokens = ephemeral5mInputTokens;
    }

    public int getEphemeral1hInputTokens() {
      return ephemeral1hInputTokens;
    }

    public int getEphemeral5mInputTokens() {
      return ephemeral5mInputTokens;
    }
  }

  /**
   * The request count stays 0 unless the JSON supplies "web_search_requests".
   */
  public static final class ServerToolUse {
    @JsonProperty("web_search_requests")
    private int webSearchRequests = 0;

    void setWebSearchRequests(int webSearchRequests) {
      this.webSearchRequests = webSearchRequests;
    }

    public int getWebSearchRequests() {
      return webSearchRequests;
    }
  }
}

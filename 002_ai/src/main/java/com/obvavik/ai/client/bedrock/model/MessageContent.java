package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A content block of a message response, for example {@code {"type":"text","text":"..."}}; blocks
 * of other types have no text.
 *
 * @param type the block type
 * @param text the text of a "text" block
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MessageContent(@JsonProperty("type") String type, @JsonProperty("text") @Nullable String text) {
}

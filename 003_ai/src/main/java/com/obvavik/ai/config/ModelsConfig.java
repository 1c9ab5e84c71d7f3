package com.obvavik.ai.config;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The chat models offered, by ID, and the one used when a request names none.
 *
 * @param defaultModel the ID of the default model ("" if none)
 * @param models       the models by ID
 */
public record ModelsConfig(String defaultModel, Map<String, ModelConfig> models) {

  /** No model. */
  public static final ModelsConfig NONE = new ModelsConfig("", Map.of());

  public boolean hasModel(String id) {
    return this.models.containsKey(id);
  }

  public @Nullable ModelConfig get(String id) {
    return this.models.get(id);
  }
}

/*
 * Maps a configured provider name to one of the provider kinds, falling back to NONE when the name
 * is empty, unknown or no default model is set.
 */
package com.obvavik.ai.core;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ModelConfig;

import java.util.Locale;

import org.slf4j.LoggerFactory;

public enum ProviderType {

  NONE, BEDROCK, ANTHROPIC, OPENAI, OLLAMA;

  public static ProviderType fromProperty(String provider) {
    if (provider.isEmpty()) return NONE;
    try {
      // Names are upper-cased with the root locale, so "bedrock" and "Bedrock" both give BEDROCK;
      // an unknown name is logged and yields NONE rather than throwing.
      return ProviderType.valueOf(provider.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      LoggerFactory.getLogger(ProviderType.class).error("Invalid AI provider: {}", provider);
      return NONE;
    }
  }

  public static ProviderType getDefault() {
    ModelConfig defaultModel = AIConfig.getInstance().getDefaultModel();
    if (defaultModel == null) return NONE;
    return fromProperty(defaultModel.provider());
  }
}

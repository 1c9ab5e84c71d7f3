package com.obvavik.ai.chat;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.ProviderType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obvavik.ai.prompt.Prompt;

import org.jspecify.annotations.Nullable;

/**
 * Finds the chat client of a configured model: model ID, then its provider entry, then the
 * provider type. Clients are kept per provider entry.
 */
public final class ChatApiClients {

  /**
   * Clients are created lazily, one per provider entry, and shared by every model of that entry.
   */
  private static final Map<ProviderConfig, ChatApiClient> CLIENTS = new ConcurrentHashMap<>();

  private ChatApiClients() {
  }

  /**
   * @param modelId the ID of a configured chat model
   * @return the client, or null if AI is off, the model is unknown, its provider is missing or of no
   *         known type
   */
  public static @Nullable ChatApiClient getByModel(String modelId) {
    AIConfig config = AIConfig.getInstance();
    ModelConfig model = config.getModelsConfig().get(modelId);
    // An AI switch that is off and an unknown model both give null.
    if (!config.isEnabled() || model == null) return null;
    ProviderConfig provider = config.getProvider(model.provider());
    if (provider == null) return null;
    ProviderType type = ProviderType.fromProperty(provider.type());
    if (type == ProviderType.NONE) return null;
    // Bedrock gets its own client; every other known type goes through langchain4j.
    return CLIENTS.computeIfAbsent(provider, p -> type == ProviderType.BEDROCK ? new BedrockChatClient(p) : new LangChainChatClient(type, p));
  }

  /**
   * @return the model ID to send to the provider: the prompt's own model if it names one, else the
   *         provider model of the configured model
   */
  static String modelName(AIChatRequest request, Prompt prompt) {
    String model = prompt.getModel();
    // A blank model in the prompt counts as none.
    if (model != null && !model.isBlank()) return model;
    ModelConfig config = AIConfig.getInstance().getModelsConfig().get(request.model());
    // An ID that is not configured is sent to the provider unchanged.
    return config != null ? config.model() : request.model();
  }

}

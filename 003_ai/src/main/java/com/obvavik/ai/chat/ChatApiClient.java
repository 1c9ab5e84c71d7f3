package com.obvavik.ai.chat;

import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;

/**
 * A chat client for one model provider.
 */
public interface ChatApiClient {

  /**
   * Renders the prompt and sends it to the provider.
   *
   * @param request the chat request
   * @return the answer, or the error that the provider returned
   * @throws IntelligenceConfigException if a setting is missing or invalid
   * @throws IntelligenceException if the provider cannot be reached
   */
  AIResponse chat(AIChatRequest request);

}

/*
 * Sends chat requests through langchain4j's Ollama, OpenAI or Anthropic model. For each call, chat
 * renders the prompt and turns it into messages, redacting the texts. It then builds a new model
 * from the prompt's temperature and token limit and the shared timeout and retry settings, and
 * runs AIResponse.generate. A builder rejection becomes a configuration error, and any runtime
 * failure while generating becomes an IntelligenceException that names the provider.
 */
package com.obvavik.ai.chat;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.ProviderType;
import com.obvavik.ai.core.RedactionEngine;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.PdfFileContent;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.ollama.OllamaChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.util.ArrayList;
import java.util.List;

import net.obvavik.ai.prompt.Content;
import net.obvavik.ai.prompt.Prompt;

/**
 * A chat client over langchain4j's model of the provider type (Ollama, OpenAI or Anthropic).
 * Provider keys: "url" and "api-key" (OpenAI, Anthropic).
 */
final class LangChainChatClient implements ChatApiClient {

  private final ProviderType type;

  private final ProviderConfig provider;

  LangChainChatClient(ProviderType type, ProviderConfig provider) {
    this.type = type;
    this.provider = provider;
  }

  @Override
  public AIResponse chat(AIChatRequest request) {
    Prompt prompt = request.template().toPrompt(request.parameters());
    // Messages are built first, so content errors appear before model settings such as a missing
    // API key are checked.
    List<ChatMessage> messages = toMessages(prompt, request.redaction());
    // The model is built on every call because temperature and token limit come from each prompt.
    ChatModel model = newModel(ChatApiClients.modelName(request, prompt), prompt);
    try {
      return AIResponse.generate(model, messages);
    } catch (RuntimeException ex) {
      // The cause is kept with the provider name for the log.
      throw new IntelligenceException("Unable to communicate with provider " + this.provider.name() + ": " + ex.getMessage(), ex);
    }
  }

  private ChatModel newModel(String modelName, Prompt prompt) {
    AIConfig config = AIConfig.getInstance();
    String url = this.provider.getProperty("url", "");
    try {
      return switch (this.type) {
        // Ollama falls back to the local default port; numPredict carries the token limit.
        case OLLAMA -> OllamaChatModel.builder()
            .baseUrl(url.isEmpty() ? "http://localhost:11434" : url)
            .modelName(modelName)
            .temperature(prompt.getTemperature())
            .numPredict(prompt.getMaxTokens())
            .timeout(config.getTimeout())
            .maxRetries(config.getMaxRetries())
            .build();
        // OpenAI falls back to its public API URL and needs an API key.
        case OPENAI -> OpenAiChatModel.builder()
            .baseUrl(url.isEmpty() ? "https://api.openai.com/v1" : url)
            .apiKey(apiKey())
            .modelName(modelName)
            .temperature(prompt.getTemperature())
            .maxCompletionTokens(prompt.getMaxTokens())
            .timeout(config.getTimeout())
            .maxRetries(config.getMaxRetries())
            .build();
        case ANTHROPIC -> {
          AnthropicChatModel.AnthropicChatModelBuilder builder = AnthropicChatModel.builder()
              .apiKey(apiKey())
              .modelName(modelName)
              .temperature(prompt.getTemperature())
              .maxTokens(prompt.getMaxTokens())
              .timeout(config.getTimeout())
              .maxRetries(config.getMaxRetries());
          // The base URL is set only when configured, otherwise the library default applies.
          yield (url.isEmpty() ? builder : builder.baseUrl(url)).build();
        }
        // Any other type, such as Bedrock, which ChatApiClients sends to its own client, is a
        // configuration error here.
        default -> throw new IntelligenceConfigException("No chat client for provider type " + this.type);
      };
    } catch (IllegalArgumentException ex) {
      // Builders report bad settings as IllegalArgumentException; only its message is kept.
      throw new IntelligenceConfigException("Invalid settings for provider " + this.provider.name() + ": " + ex.getMessage());
    }
  }

  private String apiKey() {
    String key = this.provider.getApiKey();
    // An empty key is refused before the model is built.
    if (key.isEmpty()) throw new IntelligenceConfigException("Missing API key for provider " + this.provider.name());
    return key;
  }

  /**
   * The system text and one user message made of the text, image and PDF parts; texts are redacted.
   */
  static List<ChatMessage> toMessages(Prompt prompt, RedactionEngine redaction) {
    List<ChatMessage> messages = new ArrayList<>();
    String system = redaction.redact(prompt.getSystem());
    // A system message is added only when the redacted system text is not blank.
    if (!system.isBlank()) messages.add(SystemMessage.from(system));
    List<dev.langchain4j.data.message.Content> contents = new ArrayList<>();
    for (Content content : prompt.getUser()) {
      String type = content.mediaType();
      if (content.isText()) {
        String text = redaction.redact(content.getText());
        // Text is redacted and dropped if blank; image and PDF data below pass unredacted with
        // their media type.
        if (!text.isBlank()) contents.add(TextContent.from(text));
      } else if (type.startsWith("image/")) {
        contents.add(ImageContent.from(content.getText(), type));
      } else if ("application/pdf".equals(type)) {
        contents.add(PdfFileContent.from(content.getText(), type));
      } else {
        throw new IntelligenceException("Unsupported attachment type: " + type);
      }
    }
    // If every part was dropped, for example a single user text of spaces, nothing is sent.
    if (contents.isEmpty()) throw new IntelligenceException("The prompt has no user content");
    // All parts go in one user message, in prompt order, after the optional system message.
    messages.add(UserMessage.from(contents));
    return messages;
  }

}

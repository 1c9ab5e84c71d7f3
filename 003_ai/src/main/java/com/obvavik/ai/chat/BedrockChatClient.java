/*
 * Sends chat requests to Anthropic models on AWS Bedrock. chat renders the prompt, resolves the
 * model ID and rejects non-Anthropic models. toBody builds the Messages JSON, and LiteAwsClient
 * signs and posts it. A non-200 reply comes back as an AIResponse carrying the status and an error
 * message built by toErrorMessage. A 200 reply is read as a MessageResponse and mapped by
 * toChatResponse. An I/O failure is thrown as an IntelligenceException.
 */
package com.obvavik.ai.chat;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.client.bedrock.model.ErrorResponse;
import com.obvavik.ai.client.bedrock.model.MessageContent;
import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.ai.util.JsonHelper;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.io.IOException;

import net.obvavik.ai.prompt.Content;
import net.obvavik.ai.prompt.Prompt;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

/**
 * A chat client for Anthropic models on AWS Bedrock: a signed {@code POST /model/{id}/invoke} with
 * an Anthropic Messages body. Provider keys: see {@link Bedrock#getAwsConfig(ProviderConfig)}.
 */
final class BedrockChatClient implements ChatApiClient {

  /**
   * Unknown fields in Bedrock replies are ignored, so new response fields do not break parsing;
   * the configured mapper is shared across calls.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final ProviderConfig provider;

  BedrockChatClient(ProviderConfig provider) {
    this.provider = provider;
  }

  @Override
  public AIResponse chat(AIChatRequest request) {
    // The AWS settings are read from the provider entry on every call.
    LiteAwsConfig aws = Bedrock.getAwsConfig(this.provider);
    Prompt prompt = request.template().toPrompt(request.parameters());
    // The prompt's own model wins over the provider model of the configured model.
    String modelId = ChatApiClients.modelName(request, prompt);
    // The prefix check runs on the ID after Bedrock.toModelId, while the path below uses the
    // resolved ID as given.
    if (!Bedrock.toModelId(modelId).startsWith("anthropic.")) {
      throw new IntelligenceConfigException("Only Anthropic models are supported on Bedrock: " + modelId);
    }
    String body = toBody(prompt, request.redaction());
    LiteAwsRequest invoke = LiteAwsRequest.newPostRequest(AwsServices.newBedrockRuntime(aws.region()),
        "/model/" + Utils.uriEncode(modelId, false) + "/invoke", new Payload("application/json", body))
        .withHeader("Accept", "application/json");
    try {
      LiteAwsResponse response = new LiteAwsClient(aws).fetch(invoke);
      // Provider errors are returned with their status instead of being thrown; only transport
      // failures throw.
      if (response.statusCode() != 200) {
        return new AIResponse(response.statusCode(), new IntelligenceException(toErrorMessage(response)));
      }
      return new AIResponse(toChatResponse(MAPPER.readValue(response.bodyAsString(), MessageResponse.class)));
    } catch (IOException ex) {
      throw new IntelligenceException("Unable to communicate with Bedrock: " + ex.getMessage(), ex);
    }
  }

  private static String toBody(Prompt prompt, RedactionEngine redaction) {
    ObjectNode body = MAPPER.createObjectNode();
    // The version field that Bedrock's Anthropic Messages API expects in every body.
    body.put("anthropic_version", "bedrock-2023-05-31");
    body.put("max_tokens", prompt.getMaxTokens());
    body.put("temperature", prompt.getTemperature());
    String system = redaction.redact(prompt.getSystem());
    // A system text that is blank after redaction is left out of the body.
    if (!system.isBlank()) body.put("system", system);
    // The whole prompt goes as one user message whose content array holds every part in order.
    ObjectNode message = body.putArray("messages").addObject();
    message.put("role", "user");
    ArrayNode contents = message.putArray("content");
    for (Content content : prompt.getUser()) {
      String type = content.mediaType();
      if (content.isText()) {
        String text = redaction.redact(content.getText());
        // Text is redacted and dropped when it becomes blank; attachment data is sent unredacted.
        if (!text.isBlank()) contents.addObject().put("type", "text").put("text", text);
      } else if (type.startsWith("image/") || "application/pdf".equals(type)) {
        ObjectNode part = contents.addObject().put("type", type.startsWith("image/") ? "image" : "document");
        part.putObject("source").put("type", "base64").put("media_type", type).put("data", content.getText());
      } else {
        throw new IntelligenceException("Unsupported attachment type: " + type);
      }
    }
    // A body with no content is refused before any request, for example a prompt whose only text
    // is blank.
    if (contents.isEmpty()) throw new IntelligenceException("The prompt has no user content");
    return body.toString();
  }

  private static ChatResponse toChatResponse(MessageResponse message) {
    StringBuilder text = new StringBuilder();
    for (MessageContent content : message.getContent()) {
      // Only text blocks are joined; other blocks, such as tool use, add nothing to the message.
      if ("text".equals(content.type()) && content.text() != null) text.append(content.text());
    }
    // String.valueOf turns a missing stop reason into "null", which falls to OTHER.
    FinishReason reason = switch (String.valueOf(message.getStopReason())) {
      case "end_turn", "stop_sequence" -> FinishReason.STOP;
      case "max_tokens" -> FinishReason.LENGTH;
      case "tool_use" -> FinishReason.TOOL_EXECUTION;
      default -> FinishReason.OTHER;
    };
    return ChatResponse.builder()
        .aiMessage(AiMessage.from(text.toString()))
        .id(message.getId())
        .modelName(message.getModel())
        .tokenUsage(new TokenUsage(message.getUsage().getInputTokens(), message.getUsage().getOutputTokens()))
        .finishReason(reason)
        .build();
  }

  /**
   * An Anthropic error body gives "type: message"; a Bedrock one ({"message": ...}) its message.
   */
  private static String toErrorMessage(LiteAwsResponse response) {
    String body = response.bodyAsString();
    try {
      ErrorResponse error = MAPPER.readValue(body, ErrorResponse.class);
      // An Anthropic body has an "error" object and prints as "type: message"; any other body
      // falls through to the "message" field, or to the HTTP status text.
      if (error.error() != null) return error.toString();
    } catch (IOException ex) {
      // not an Anthropic error body
    }
    return JsonHelper.extractMessage(body, "Bedrock returned HTTP " + response.statusCode());
  }

}

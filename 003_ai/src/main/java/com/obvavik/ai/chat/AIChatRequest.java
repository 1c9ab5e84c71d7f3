package com.obvavik.ai.chat;

import com.obvavik.ai.core.RedactionEngine;

import java.util.Map;

import net.obvavik.ai.prompt.PromptTemplate;

/**
 * One chat call: the model ID, the prompt template and its parameters, and the redaction that
 * applies to what is sent.
 *
 * @param model      the ID of a configured chat model
 * @param template   the prompt template
 * @param parameters the parameters (placeholder values and attachment data URIs)
 * @param redaction  the redaction engine
 */
public record AIChatRequest(String model, PromptTemplate template, Map<String, String> parameters, RedactionEngine redaction) {

  /**
   * A request without redaction.
   */
  public AIChatRequest(String model, PromptTemplate template, Map<String, String> parameters) {
    // With RedactionEngine.NOP the system and user texts are sent unredacted.
    this(model, template, parameters, RedactionEngine.NOP);
  }
}

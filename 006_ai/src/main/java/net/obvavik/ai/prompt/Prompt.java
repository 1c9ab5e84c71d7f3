package net.obvavik.ai.prompt;

import java.util.List;

/**
 * A rendered prompt, ready to send: the system text and the user contents.
 */
public class Prompt extends PromptBase {

  private final String system;

  private final List<Content> user;

  Prompt(PromptBase settings, String system, List<Content> user) {
    this.id = settings.id;
    this.type = settings.type;
    this.temperature = settings.temperature;
    this.maxTokens = settings.maxTokens;
    this.owner = settings.owner;
    this.model = settings.model;
    this.system = system;
    // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
    // the prompt, and a null content throws here.
    this.user = List.copyOf(user);
  }

  public String getSystem() {
    return this.system;
  }

  public List<Content> getUser() {
    return this.user;
  }

}

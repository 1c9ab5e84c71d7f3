package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

/**
 * A chat model offered to users.
 *
 * @param id       the ID that requests use (parameter "model")
 * @param provider the name of the provider entry (providers are named by their type, e.g. "bedrock")
 * @param model    the model ID at the provider
 */
public record ModelConfig(String id, String provider, String model) implements UniversallyPrintable {

  @Override
  public void print(OutputPrinter out) {
    out.startObject("model");
    out.field("id", this.id);
    out.field("provider", this.provider);
    out.field("name", this.model);
    out.endObject();
  }
}

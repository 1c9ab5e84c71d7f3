/*
 * Holds a named provider, its type and a string map of settings, and prints them as a provider
 * object, with name and type first and then the Configurable fields.
 */
package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Map;
import java.util.Objects;

public record ProviderConfig(String name, String type, Map<String, String> config) implements Configurable, UniversallyPrintable {

  public ProviderConfig {
    Objects.requireNonNull(name);
    Objects.requireNonNull(type);
    Objects.requireNonNull(config);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("provider");
    out.field("name", this.name);
    out.field("type", this.type);
    printFields(out);
    out.endObject();
  }

}

/*
 * Holds a storage type with its string settings and prints them as a store object, type first,
 * then the Configurable fields.
 */
package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Map;
import java.util.Objects;

public record StoreConfig(String type, Map<String, String> config) implements Configurable, UniversallyPrintable {

  /**
   * Shared default with type "none" and an empty immutable settings map.
   */
  public static final StoreConfig NO_STORAGE = new StoreConfig("none", Map.of());

  public StoreConfig {
    Objects.requireNonNull(type);
    Objects.requireNonNull(config);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("store");
    out.field("type", this.type);
    printFields(out);
    out.endObject();
  }

}

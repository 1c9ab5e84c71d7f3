package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Typed access to a map of settings. A missing, blank or unreadable value gives the default.
 */
public interface Configurable {

  /**
   * @return the settings by key
   */
  Map<String, String> config();

  /**
   * @return the trimmed value, or the default if missing or blank
   */
  default String getProperty(String key, String def) {
    String value = config().get(key);
    return value == null || value.isBlank() ? def : value.trim();
  }

  default int getProperty(String key, int def) {
    try {
      return Integer.parseInt(getProperty(key, Integer.toString(def)));
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  default boolean getProperty(String key, boolean def) {
    return Boolean.parseBoolean(getProperty(key, Boolean.toString(def)));
  }

  /**
   * A duration is written in ISO-8601 (for example "PT30S") or as a number of seconds ("30").
   */
  default Duration getProperty(String key, Duration def) {
    String value = getProperty(key, "");
    try {
      if (value.isEmpty()) return def;
      if (value.charAt(0) == 'P' || value.charAt(0) == 'p') return Duration.parse(value);
      return Duration.ofSeconds(Long.parseLong(value));
    } catch (DateTimeParseException | NumberFormatException ex) {
      return def;
    }
  }

  /**
   * @return the value of "api-key", "" if none
   */
  default String getApiKey() {
    return getProperty("api-key", "");
  }

  /**
   * Prints each setting as a field, in key order; the values of "api-key" and of keys containing
   * "secret" are masked.
   */
  default void printFields(OutputPrinter out) {
    for (Map.Entry<String, String> entry : new TreeMap<>(config()).entrySet()) {
      String key = entry.getKey();
      boolean secret = "api-key".equals(key) || key.contains("secret");
      out.field(key, secret ? "********" : entry.getValue());
    }
  }

}

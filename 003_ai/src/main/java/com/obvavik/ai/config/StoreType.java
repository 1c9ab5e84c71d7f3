package com.obvavik.ai.config;

import java.util.Locale;

/**
 * The types of vector store, as written in {@link StoreConfig#type()}: "none", "memory" or "qdrant".
 */
public enum StoreType {

  /** No store: writes are discarded and searches find nothing. */
  NONE,

  /** langchain4j's in-memory store, not persisted. */
  MEMORY,

  /** A Qdrant server. */
  QDRANT;

  /**
   * @param type the store type as configured (exact, lower case)
   * @return the matching type
   * @throws IllegalArgumentException if the type is not one of "none", "memory" or "qdrant"
   */
  public static StoreType of(String type) {
    for (StoreType t : values()) {
      if (t.name().toLowerCase(Locale.ROOT).equals(type)) return t;
    }
    throw new IllegalArgumentException("Unsupported embedding store type: " + type);
  }
}

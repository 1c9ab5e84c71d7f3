package com.obvavik.ai.config;

import java.util.Locale;

/**
 * The kind of content that an embedding collection holds.
 */
public enum Modality {

  /** Text chunks. */
  TEXT,

  /** Images. */
  IMAGE,

  /** No content (the manifest collection). */
  NONE;

  /**
   * @return the name in lower case, for example "text"
   */
  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}

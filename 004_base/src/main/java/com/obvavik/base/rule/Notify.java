package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

/**
 * How loudly a change on an xlink is announced by email.
 */
public enum Notify {

  /** No email is sent. */
  SILENT,

  /** Only the people directly involved (for example the assignee) are told. */
  MINIMAL,

  /** The usual notification to the group. */
  NORMAL,

  /** Sent to every member as an announcement. */
  ANNOUNCE;

  /**
   * Returns the notify option for a parameter value, ignoring case.
   *
   * @param value the value, for example "silent" or "announce"
   * @return the matching option, or NORMAL when the value is null or unknown
   */
  public static Notify fromString(@Nullable String value) {
    if (value != null) {
      for (Notify n : values()) {
        // The value is trimmed and case is ignored, so " Silent " gives SILENT. An empty or
        // misspelt value falls back to NORMAL without error.
        if (n.name().equalsIgnoreCase(value.trim())) return n;
      }
    }
    return NORMAL;
  }
}

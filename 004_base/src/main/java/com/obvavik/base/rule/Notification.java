/*
 * Lists the notification settings, each with a display type and an optional one-letter flag, and
 * converts from either: forType matches the type text ignoring case, and forFlags searches a flag
 * string.
 */
package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

public enum Notification {

  IMMEDIATE("Immediate", null),
  DAILY("Daily", 'i'),
  WEEKLY("Weekly", 'w'),
  ESSENTIAL("Essential", 'l'),
  NONE("None", 'n');

  private final String type;
  private final @Nullable Character flag;

  Notification(String type, @Nullable Character flag) {
    this.type = type;
    this.flag = flag;
  }

  public String type() {
    return this.type;
  }

  public @Nullable Character flag() {
    return this.flag;
  }

  public static @Nullable Notification forType(@Nullable String type) {
    for (Notification n : values()) {
      if (n.type().equalsIgnoreCase(type))
        return n;
    }
    return null;
  }

  public static Notification forFlags(@Nullable String flags) {
    if (flags == null) return IMMEDIATE;
    for (Notification n : values()) {
      // Declaration order breaks ties, so flags "wn" give WEEKLY before NONE is reached;
      // IMMEDIATE, whose flag is null, is only the fallback.
      if (n.flag() != null && flags.indexOf(n.flag()) != -1)
        return n;
    }
    return IMMEDIATE;
  }

  @Override
  public String toString() {
    return name().toLowerCase();
  }

}

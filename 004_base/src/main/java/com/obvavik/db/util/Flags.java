package com.obvavik.db.util;

import org.jspecify.annotations.Nullable;

/**
 * Single-letter flag strings (group flags, member preferences).
 */
public final class Flags {

  private Flags() {
  }

  /** @return The flags with that letter, added at the end if absent. */
  public static String add(@Nullable String flags, char f) {
    // Null counts as no flags: add(null, 'x') gives "x".
    if (flags == null) return String.valueOf(f);
    return flags.indexOf(f) != -1 ? flags : flags + f;
  }

  /** @return The flags without that letter; null stays null. */
  public static @Nullable String remove(@Nullable String flags, char f) {
    // Removes every occurrence: remove("axa", 'a') gives "x". No flags left gives "", not null.
    return flags == null ? null : flags.replace(String.valueOf(f), "");
  }
}

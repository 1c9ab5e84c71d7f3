package com.obvavik.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for comma-separated values.
 */
public final class Strings {

  private Strings() {
  }

  /**
   * @param csv comma-separated values, may be null
   * @return the trimmed, non-blank values in order (empty for null or "")
   */
  public static List<String> asList(@Nullable String csv) {
    List<String> values = new ArrayList<>();
    if (csv == null) return values;
    for (String value : csv.split(",")) {
      if (!value.isBlank()) values.add(value.trim());
    }
    return values;
  }

  /**
   * @param csv comma-separated values, may be null
   * @return the trimmed, non-blank values, in order, without duplicates
   */
  public static Set<String> asSet(@Nullable String csv) {
    return new LinkedHashSet<>(asList(csv));
  }
}

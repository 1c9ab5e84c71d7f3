/*
 * Holds the ranking settings; the mode is required, and defaults gives topK 3 and temperature 0.2.
 */
package com.obvavik.ai.search;

import java.util.Objects;

public record RankConfig(
    RankingMode mode,
    int topK,
    double temperature) {

  public RankConfig {
    Objects.requireNonNull(mode);
  }

  public static RankConfig defaults(RankingMode mode) {
    return new RankConfig(mode, 3, 0.2);
  }

}

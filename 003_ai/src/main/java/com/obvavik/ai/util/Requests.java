/*
 * Reads generator request parameters for chunk count, document count and ranking mode, and keeps
 * them within bounds.
 */
package com.obvavik.ai.util;

import com.obvavik.ai.search.RankingMode;
import com.obvavik.base.generator.GeneratorRequest;

public final class Requests {

  Requests() {
  }

  public static int getMaxChunksParameter(GeneratorRequest req, int defaultValue) {
    long maxChunks = req.getParameter("max-chunks", defaultValue);
    // The value is clamped to 1 through 1000, so 0 becomes 1 and 5000 becomes 1000; max-docs is
    // clamped to 1 through 100 in the same way.
    return Math.clamp(maxChunks, 1, 1000);
  }

  public static int getMaxDocsParameter(GeneratorRequest req, int defaultValue) {
    long maxChunks = req.getParameter("max-docs", defaultValue);
    return Math.clamp(maxChunks, 1, 100);
  }

  public static RankingMode getRankParameter(GeneratorRequest req, RankingMode defaultMode) {
    String rank = req.getParameter("rank", defaultMode.value());
    // Validate
    try {
      return RankingMode.of(rank);
    } catch (IllegalArgumentException ex) {
      return defaultMode;
    }
  }

}

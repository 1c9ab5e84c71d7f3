/*
 * Converts chunk-level search hits into ranked documents. Hits are grouped by document key, and
 * each group's chunks are sorted best first. Each group is then pooled into one document score by
 * the configured mode, and documents are returned highest score first. NONE mode skips grouping
 * and wraps each hit alone, in input order.
 */
package com.obvavik.ai.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DocumentRanker {
  private DocumentRanker() {
  }
  public static List<RankedDocument> rank(List<EmbeddingHit> hits, RankConfig config) {
    Objects.requireNonNull(hits);
    Objects.requireNonNull(config);

    if (config.mode() == RankingMode.NONE) {
      return hits.stream().map(RankedDocument::fromContent).toList();
    }

    // Group by doc
    Map<String, List<EmbeddingHit>> byDoc = new LinkedHashMap<>();
    // The linked map keeps documents in first-appearance order, and the stable sort below keeps
    // that order for equal scores.
    for (EmbeddingHit hit : hits) {
      byDoc.computeIfAbsent(hit.docKey(), k -> new ArrayList<>()).add(hit);
    }

    // Score each doc
    List<RankedDocument> groups = new ArrayList<>(byDoc.size());

    for (var e : byDoc.entrySet()) {
      String docKey = e.getKey();
      List<EmbeddingHit> chunks = e.getValue();
      // Descending order lets the top-k mean read only the first k chunks, and makes the first
      // chunk the document's best.
      chunks.sort(Comparator.comparingDouble(EmbeddingHit::score).reversed());

      double docScore = switch (config.mode()) {
        case DOC_MAX_CHUNK -> docMaxChunk(chunks);
        case DOC_TOPK_MEAN -> docTopKMean(chunks, config.topK());
        case DOC_SOFTMAX_POOL -> docSoftmaxPool(chunks, config.temperature());
        default -> throw new IllegalStateException("Unexpected mode: " + config.mode());
      };

      groups.add(new RankedDocument(docKey, docScore, chunks));
    }

    // Order docs by doc_score desc
    groups.sort(Comparator.comparingDouble(RankedDocument::docScore).reversed());
    return groups;
  }

  private static double docMaxChunk(List<EmbeddingHit> hits) {
    double best = Double.NEGATIVE_INFINITY;
    for (EmbeddingHit hit : hits) {
      best = Math.max(best, hit.score());
    }
    return best == Double.NEGATIVE_INFINITY ? Double.NaN : best;
  }

  private static double docTopKMean(List<EmbeddingHit> hits, int topK) {
    // A topK below 1 counts as 1. For example, topK 3 over scores 0.9, 0.8, 0.5, 0.1 gives
    // (0.9+0.8+0.5)/3 ≈ 0.733.
    int k = Math.max(1, topK);
    int n = Math.min(k, hits.size());
    if (n == 0)
      return Double.NaN;

    double sum = 0.0;
    for (int i = 0; i < n; i++) {
      sum += hits.get(i).score();
    }
    return sum / n;
  }

  private static double docSoftmaxPool(List<EmbeddingHit> hits, double temperature) {
    if (hits.isEmpty())
      return Double.NaN;
    // A non-positive temperature falls back to 1.
    double T = (temperature <= 0.0) ? 1.0 : temperature;

    // Stable softmax: subtract max score
    double max = Double.NEGATIVE_INFINITY;
    for (EmbeddingHit hit : hits)
      max = Math.max(max, hit.score());

    double denom = 0.0;
    double numer = 0.0;

    for (EmbeddingHit hit : hits) {
      double s = hit.score();
      // Subtracting the maximum keeps every weight at most 1, so exp cannot overflow. For example,
      // scores 0.9 and 0.7 at temperature 0.2 get weights 1 and about 0.368, which pool to about
      // 0.846.
      double w = Math.exp((s - max) / T);
      denom += w;
      numer += w * s;
    }

    return (denom == 0.0) ? Double.NaN : (numer / denom);
  }

}

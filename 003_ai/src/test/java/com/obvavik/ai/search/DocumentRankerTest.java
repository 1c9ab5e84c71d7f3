package com.obvavik.ai.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The ranking of retrieved chunks into documents, which semantic search and the assistant use.
 */
class DocumentRankerTest {

  /** Each mode scores the documents its own way; a document keeps its chunks best first. */
  @Test
  void documentsAreScoredByMode() {
    List<EmbeddingHit> hits = List.of(hit("a", 0.9), hit("b", 0.8), hit("a", 0.7), hit("b", 0.75), hit("a", 0.2), hit("c", 0.85));
    assertEquals(List.of("a", "b", "a", "b", "a", "c"), keys(hits, RankingMode.NONE));
    assertEquals(List.of("a", "c", "b"), keys(hits, RankingMode.DOC_MAX_CHUNK));
    // means of the top 3 chunks: a 0.6, b 0.775, c 0.85
    assertEquals(List.of("c", "b", "a"), keys(hits, RankingMode.of("doc-topk-mean")));
    // softmax pooling at 0.2 leans to the best chunk: a 0.832, b 0.778, c 0.85
    List<RankedDocument> pooled = DocumentRanker.rank(hits, RankConfig.defaults(RankingMode.DOC_SOFTMAX_POOL));
    assertEquals(List.of("c", "a", "b"), pooled.stream().map(RankedDocument::docKey).toList());
    assertEquals(0.8323, pooled.get(1).docScore(), 0.0001);
    assertEquals(List.of(0.9, 0.7, 0.2), pooled.get(1).chunks().stream().map(EmbeddingHit::score).toList());
    // a top-k below 1 takes the best chunk
    assertEquals(0.9, DocumentRanker.rank(hits, new RankConfig(RankingMode.DOC_TOPK_MEAN, 0, 0.2)).get(0).docScore());
  }

  private static List<String> keys(List<EmbeddingHit> hits, RankingMode mode) {
    return DocumentRanker.rank(hits, RankConfig.defaults(mode)).stream().map(RankedDocument::docKey).toList();
  }

  private static EmbeddingHit hit(String docKey, double score) {
    Metadata metadata = new Metadata().put("id", UUID.randomUUID()).put("doc_key", docKey).put("path", "/" + docKey + ".psml")
        .put("mediatype", "application/vnd.obvavik.psml+xml").put("modified", "2026-01-01T10:00").put("key", docKey + ":1:0");
    return EmbeddingHit.fromTextSegment(TextSegment.from("Text of " + docKey, metadata), score);
  }

}

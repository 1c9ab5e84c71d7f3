/*
 * Holds one ranked document: its key, its pooled score and its chunks ordered best first. Every
 * document-level attribute (path, title, media type, modification time, group, uriid) is read from
 * the best chunk. The chunk list must therefore be non-empty and sorted by descending score before
 * construction. print writes the document fields, then each chunk's own score, id, key, fragment,
 * sequence and text.
 */
package com.obvavik.ai.search;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.LocalDateTime;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class RankedDocument implements UniversallyPrintable {
  private final String docKey;
  private final double docScore;
  private final List<EmbeddingHit> sortedChunks;

  public RankedDocument(String docKey, double docScore, List<EmbeddingHit> sortedChunks) {
    this.docKey = docKey;
    this.docScore = docScore;
    // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
    // this document; a null element throws.
    this.sortedChunks = List.copyOf(sortedChunks);
  }

  public static RankedDocument fromContent(EmbeddingHit hit) {
    // Wraps a single hit as a document scored by that hit alone, as the NONE ranking mode does.
    return new RankedDocument(hit.docKey(), hit.score(), List.of(hit));
  }

  public String docKey() {
    return this.docKey;
  }

  public @Nullable Long groupId() {
    return bestChunk().groupId();
  }

  public @Nullable String groupName() {
    return bestChunk().groupName();
  }

  public double docScore() {
    return this.docScore;
  }

  public List<EmbeddingHit> chunks() {
    return this.sortedChunks;
  }

  /**
   * @return the chunk with the highest score
   */
  public EmbeddingHit bestChunk() {
    // getFirst throws NoSuchElementException when the chunk list is empty.
    return this.sortedChunks.getFirst();
  }

  /**
   * @return the Uriid as long (or null)
   */
  public @Nullable Long uriid() {
    return bestChunk().uriid();
  }

  /**
   * @return the document title
   */
  public String title() {
    return bestChunk().docTitle();
  }

  public String path() {
    return bestChunk().path();
  }

  public String mediaType() {
    return bestChunk().mediatype();
  }

  public LocalDateTime modified() {
    return bestChunk().modified();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("document");
    out.field("key", this.docKey);
    out.field("score", Double.toString(this.docScore));
    out.field("doc-key", this.docKey);
    out.field("path", path());
    out.field("title", title());
    out.field("modified", modified().toString());
    out.field("mediatype", bestChunk().mediatype());
    Long uriid = bestChunk().uriid();
    Long groupId = bestChunk().groupId();
    String groupName = bestChunk().groupName();
    // Optional fields are written only when they are non-null.
    if (uriid != null)
      out.field("uriid", uriid);
    if (groupId != null)
      out.field("group-id", groupId);
    if (groupName != null)
      out.field("group-name", groupName);
    out.startCollection("embeddings");
    for (EmbeddingHit hit : this.sortedChunks) {
      out.startObject("embedding");
      out.field("score", Double.toString(hit.score()));
      out.field("id", hit.id().toString());
      out.field("key", hit.key());
      out.field("fragment", hit.fragment());
      out.field("sequence", hit.sequence());
      out.field("text", hit.text());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }
}

/*
 * Represents one scored text chunk from a vector search, together with the document metadata
 * stored with it. fromContent takes the score from the retrieval content's metadata and passes the
 * segment to fromTextSegment. fromTextSegment reads each metadata key, failing on required ones
 * and filling defaults for optional ones. print writes every field as one flat embedding object.
 */
package com.obvavik.ai.search;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.ContentMetadata;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record EmbeddingHit(
    double score,
    UUID id,
    String docKey,
    String path,
    boolean isHelp,
    String docTitle,
    String docType,
    String mediatype,
    @Nullable Long uriid,
    String fragment,
    int sequence,
    Long groupId,
    String groupName,
    LocalDateTime modified,
    String key,
    String text) implements UniversallyPrintable {

  /**
   * @return a hit from an embedding
   */
  public static EmbeddingHit fromContent(Content content) {
    return fromTextSegment(content.textSegment(), toScore(content));
  }

  /**
   * @return a hit from a stored text segment and its score
   */
  public static EmbeddingHit fromTextSegment(TextSegment segment, double score) {
    Metadata metadata = segment.metadata();
    // The id, doc_key, path, mediatype and key values are required, and a missing one throws
    // NullPointerException.
    UUID id = Objects.requireNonNull(metadata.getUUID("id"));
    String docKey = Objects.requireNonNull(metadata.getString("doc_key"));
    String path = Objects.requireNonNull(metadata.getString("path"));
    String docTitle = Objects.toString(metadata.getString("doc_title"),"");
    String docType = Objects.toString(metadata.getString("doc_type"),"default");
    String mediatype = Objects.requireNonNull(metadata.getString("mediatype"));
    Long uriid = metadata.getLong("uriid");
    Integer isHelpRaw = metadata.getInteger("is_help");
    // Only an integer value of exactly 1 marks a help chunk; an absent value or any other value
    // means false.
    boolean isHelp = isHelpRaw != null && isHelpRaw == 1;
    String fragment = Objects.toString(metadata.getString("fragment"),"default");
    Integer sequenceRaw = metadata.getInteger("sequence");
    int sequence = sequenceRaw == null ? 0 : sequenceRaw;
    Long groupIdRaw = metadata.getLong("group_id");
    // Optional values fall back to defaults: an empty title, "default" for type and fragment,
    // sequence 0, group id -1 and group name "-help".
    long groupId = groupIdRaw == null ? -1L : groupIdRaw;
    String groupName = Objects.toString(metadata.getString("group_name"), "-help");
    // The modified value must be present as ISO local date-time text; a missing or malformed value
    // makes parsing throw.
    LocalDateTime modified = LocalDateTime.parse(metadata.getString("modified"));
    String key = Objects.requireNonNull(metadata.getString("key"));
    return new EmbeddingHit(score, id, docKey, path, isHelp, docTitle, docType, mediatype,
        uriid, fragment, sequence, groupId, groupName, modified, key, segment.text());
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("embedding");
    out.field("score", Double.toString(this.score));
    out.field("id", this.id.toString());
    out.field("key", this.key);
    out.field("doc-key", this.docKey);
    out.field("is-help", this.isHelp);
    out.field("path", this.path);
    out.field("doc-title", this.docTitle);
    out.field("doc-type", this.docType);
    out.field("mediatype", this.mediatype);
    out.field("sequence", this.sequence);
    out.field("fragment", this.fragment);
    out.field("modified", this.modified.toString());
    out.field("text", this.text);
    out.field("group-id", this.groupId);
    out.field("group-name", this.groupName);
    // uriid is the only nullable field, so it is written only when present.
    if (this.uriid != null)
      out.field("uriid", this.uriid);
    out.endObject();
  }

  private static double toScore(Content content) {
    Object s = content.metadata().get(ContentMetadata.SCORE);
    // A missing score gives NaN. A Number is used directly, and any other object is parsed from
    // its string form, so "0.82" gives 0.82 and unparsable text throws NumberFormatException.
    if (s == null)
      return Double.NaN;
    if (s instanceof Number n)
      return n.doubleValue();
    return Double.parseDouble(String.valueOf(s));
  }

}

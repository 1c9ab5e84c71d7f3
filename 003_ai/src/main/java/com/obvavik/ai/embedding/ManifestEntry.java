package com.obvavik.ai.embedding;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.LocalDateTime;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Represents a single row in the embedding manifest.
 *
 * @param docKey       Unique identifier for the document
 * @param uriid        The URIID if known
 * @param groupId      The GroupID if known
 * @param state        The state of the manifest entry
 * @param error        The error message if any
 * @param lastModified The last time the document was modified
 * @param updated      The last time the manifest entry was updated
 */
public record ManifestEntry(
    String docKey,
    @Nullable Long uriid,
    @Nullable Long groupId,
    ManifestStore.State state,
    @Nullable String error,
    LocalDateTime lastModified,
    LocalDateTime updated) implements UniversallyPrintable {

  /**
   * docKey, state and both timestamps must be non-null, while uriid, groupId and error may be
   * null.
   */
  public ManifestEntry {
    Objects.requireNonNull(docKey);
    Objects.requireNonNull(state);
    Objects.requireNonNull(lastModified);
    Objects.requireNonNull(updated);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("manifest-entry");
    out.field("doc-key", this.docKey);
    // The state is printed in lower case. For example, READY is printed as "ready".
    out.field("state", this.state.name().toLowerCase());
    out.field("last-modified", this.lastModified.toString());
    out.field("updated", this.updated.toString());
    if (this.uriid != null)
      out.field("uriid", this.uriid.longValue());
    if (this.groupId != null)
      out.field("group-id", this.groupId.longValue());
    // A blank error message is left out, just like a null one.
    if (this.error != null && !this.error.isBlank())
      out.field("error", this.error);
    out.endObject();
  }

}

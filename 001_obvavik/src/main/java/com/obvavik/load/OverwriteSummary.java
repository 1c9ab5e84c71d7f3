package com.obvavik.load;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * What a load would do to the files already in place: for each file, whether it is new, would
 * overwrite a URI, or would be renamed; sent to the user to confirm.
 */
public final class OverwriteSummary {

  /**
   * The marker of a conflict that the user cannot confirm (the load fails).
   */
  public static final OverwriteSummary CONFLICT_SUMMARY = new OverwriteSummary(true);

  private final boolean conflict;

  private record Entry(String path, String status, @Nullable Long uriid, @Nullable String rename) {}

  private final List<Entry> entries = new ArrayList<>();

  OverwriteSummary() {
    this(false);
  }

  private OverwriteSummary(boolean conflict) {
    this.conflict = conflict;
  }

  /**
   * @param path   the path of the file in the loading zone
   * @param status "new", "overwrite" or "rename"
   * @param uriid  the ID of the URI overwritten, if any
   * @param rename the path it would be loaded as, if renamed
   */
  void add(String path, String status, @Nullable Long uriid, @Nullable String rename) {
    this.entries.add(new Entry(path, status, uriid, rename));
  }

  /** @return whether the summary lists no file */
  public boolean isEmpty() {
    return this.entries.isEmpty();
  }

  /**
   * @return the summary as XML: {@code <overwrite-summary>} with a {@code <file path status
   *         [uriid] [rename]>} per file, or {@code conflict="true"} for the conflict marker
   */
  public String getXML() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("overwrite-summary", !this.entries.isEmpty());
    if (this.conflict) xml.attribute("conflict", "true");
    for (Entry e : this.entries) {
      xml.openElement("file");
      xml.attribute("path", e.path());
      xml.attribute("status", e.status());
      if (e.uriid() != null) xml.attribute("uriid", e.uriid().toString());
      if (e.rename() != null) xml.attribute("rename", e.rename());
      xml.closeElement();
    }
    xml.closeElement();
    return xml.toString();
  }
}

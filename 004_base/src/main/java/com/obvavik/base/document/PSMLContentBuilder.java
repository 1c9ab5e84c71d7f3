package com.obvavik.base.document;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * Writes the portable PSML view of a stored document: the document element, the document info,
 * the fragment info (one locator per fragment), the metadata and the fragments.
 *
 * <p>The content of a fragment is that of its latest edit stored for the group, or else the
 * content given by a {@link FragmentDetailsLoader} (usually the source PSML). For a release only
 * the edits made up to the release count; for the original version only the original edits. A
 * member's draft is used when the draft member is set.
 */
public final class PSMLContentBuilder {

  /** Content role of the edit marking a deleted fragment. */
  private static final String HIDDEN = "Documentation-Hidden";

  /** Status of a draft edit. */
  private static final String DRAFT = "Documentation-Draft";

  /** PSML media type. */
  private static final String PSML = "application/vnd.obvavik.psml+xml";

  /** The attributes of the document element that the builder writes itself. */
  private static final Set<String> DOCUMENT_ATTRIBUTES = Set.of("level", "date", "status", "version");

  /**
   * Gives the details of the fragments of a document that are not stored as edits.
   */
  public interface FragmentDetailsLoader {

    /** @return the XML of the fragment element, or null if unknown */
    @Nullable String getFragmentContent(String fragment);

    /** @return the XML of the labels and notes of the fragment's locator, or null */
    @Nullable String getLocatorContent(String fragment);

    /** @return the comma-separated labels of the fragment, or null */
    @Nullable String getLabels(String fragment);

    /** @return the date the fragment was last modified, or null */
    @Nullable String getModifiedDate(String fragment);

    /** @return the date the document structure was last modified, or null */
    @Nullable String getStructureModifiedDate();

    /** @return the IDs of the known fragments */
    Collection<String> getFragments();
  }

  private final URI uri;
  private final @Nullable Group group;
  private final Database db;

  private @Nullable XLink version = null;
  private boolean original = false;
  private @Nullable Long draftMemberId = null;

  /** The edit used for each fragment, loaded once. */
  private final Map<String, Optional<XLink>> edits = new HashMap<>();

  /** The notes of each fragment, loaded once. */
  private @Nullable Map<String, List<XLink>> notes = null;

  /**
   * @param uri   the document
   * @param group the group the document is viewed in, null for an external URI
   * @param db    the database
   */
  public PSMLContentBuilder(URI uri, @Nullable Group group, Database db) {
    this.uri = uri;
    this.group = group;
    this.db = db;
  }

  /** Builds the original version of the document. */
  public void setOriginalVersion() {
    // Original and release are exclusive: each setter clears the other.
    this.original = true;
    this.version = null;
  }

  /** @param release the release to build, or null for the current version */
  public void setVersion(@Nullable XLink release) {
    this.version = release;
    this.original = false;
  }

  /** @param memberId the member whose drafts are included */
  public void setDraftMemberId(Long memberId) {
    this.draftMemberId = memberId;
  }

  /** @return the document */
  public URI getURI() {
    return this.uri;
  }

  /**
   * Opens the document element, with the version, its date and status, and the other attributes
   * of the source document element. The caller closes it.
   */
  public void document(@Nullable Attributes atts, XMLWriter xml) throws IOException {
    xml.openElement("document", true);
    xml.attribute("level", "portable");
    // A release uses its own date, the original version the creation date, the current version the
    // last modified date; creation date is the fallback.
    Date date = this.version != null ? this.version.getDate() : this.original ? this.uri.getDateCreated() : this.uri.getLastModified();
    if (date == null) date = this.uri.getDateCreated();
    if (date != null) xml.attribute("date", ISO8601.format(date.getTime(), ISO8601.DATETIME));
    // The original version has no status attribute.
    String status = this.version != null ? this.version.getStatus() : this.original ? null : currentStatus();
    if (status != null) xml.attribute("status", status);
    String name = this.version != null ? this.version.getContentTitle() : this.original ? "original" : "current";
    // The name is null only for a release without a title, which is then named by its ID, for
    // example "event:42".
    xml.attribute("version", name != null ? name : "event:" + this.version.getId());
    if (atts != null) {
      for (int i = 0; i < atts.getLength(); i++) {
        String attribute = atts.getLocalName(i);
        // Attributes written above are skipped so they are not duplicated; so are attributes with
        // an empty local name.
        if (!DOCUMENT_ATTRIBUTES.contains(attribute) && !attribute.isEmpty()) {
          String ns = atts.getURI(i);
          // An empty namespace URI is written as no namespace.
          xml.attribute(ns == null || ns.isEmpty() ? null : ns, attribute, atts.getValue(i));
        }
      }
    }
  }

  /** Writes the document info: the URI and the version shown. */
  public void documentInfo(XMLWriter xml) throws IOException {
    xml.openElement("documentinfo", true);
    new UniversalPrinter(new XMLOutputPrinter(xml)).writeURI(this.uri);
    // Written as raw tags, so that the element is never empty and its content can be replaced
    xml.writeXML("<versions>");
    if (this.version != null) version(this.version, xml);
    xml.writeXML("</versions>");
    xml.closeElement();
  }

  /** Writes the fragment info: a locator for each fragment known from the loader or the database. */
  public void fragmentInfo(XMLWriter xml, FragmentDetailsLoader loader) throws IOException {
    // If two locators share a fragment, the last one wins.
    Map<String, Locator> locators = new HashMap<>();
    for (Locator loc : this.uri.getLocatorsCol()) {
      if (loc.getFragment() != null) locators.put(loc.getFragment(), loc);
    }
    // Loader fragments come first, in the loader's order, then fragments only known from locators;
    // duplicates are dropped.
    Set<String> fragments = new LinkedHashSet<>(loader.getFragments());
    fragments.addAll(locators.keySet());
    // The "default" fragment holds the metadata, written by metadata() rather than as a locator.
    fragments.remove("default");
    xml.openElement("fragmentinfo", true);
    String structure = loader.getStructureModifiedDate();
    if (structure != null) xml.attribute("structure-modified", structure);
    for (String fragment : fragments) {
      locator(locators.get(fragment), fragment, loader, false, xml);
    }
    xml.closeElement();
  }

  /** Writes the metadata: the properties of the "default" fragment. */
  public void metadata(XMLWriter xml, FragmentDetailsLoader loader) throws IOException {
    XLink edit = loadEdit("default");
    xml.openElement("metadata", true);
    // Edit attributes are only written when the metadata comes from an edit.
    if (edit != null) editAttributes(edit, xml);
    String content = edit != null ? editContent(edit, "default") : loader.getFragmentContent("default");
    if (content != null) xml.writeXML(content);
    xml.closeElement();
  }

  /**
   * Writes a fragment.
   *
   * @param fragmentId the fragment ID
   * @param loader     the details of fragments not stored as edits
   * @param edits      whether the edits stored in the database are used
   * @param empty      whether an empty fragment is written when no content is found
   * @return whether the fragment was written; false if it is unknown or deleted
   */
  public boolean fragment(String fragmentId, FragmentDetailsLoader loader, boolean edits, boolean empty,
      XMLWriter xml) throws IOException {
    // When edits are not used, the database is not queried and a hidden edit cannot hide the
    // fragment.
    XLink edit = edits ? loadEdit(fragmentId) : null;
    // A hidden edit marks a deleted fragment: nothing is written even if the loader has content.
    if (edit != null && HIDDEN.equals(edit.getContentRole())) return false;
    String content = edit != null ? editContent(edit, fragmentId) : null;
    // An edit without data falls back to the loader content.
    if (content == null) content = loader.getFragmentContent(fragmentId);
    if (content != null) {
      xml.writeXML(content);
    } else if (empty) {
      xml.openElement("fragment", false);
      xml.attribute("id", fragmentId);
      xml.closeElement();
    } else {
      return false;
    }
    return true;
  }

  /**
   * Writes the locator of a fragment: the latest edit, the labels, the notes and, if requested,
   * the cross references pointing to it.
   *
   * @param loc          the locator stored for the fragment, if any
   * @param fragment     the fragment ID
   * @param loader       the details of fragments not stored as edits
   * @param reverseXRefs whether to include the cross references to the fragment
   */
  public void locator(@Nullable Locator loc, String fragment, FragmentDetailsLoader loader, boolean reverseXRefs,
      XMLWriter xml) throws IOException {
    XLink edit = loadEdit(fragment);
    xml.openElement("locator", true);
    // The fragment ID of the stored locator is preferred over the one given.
    xml.attribute("fragment", loc != null && loc.getFragment() != null ? loc.getFragment() : fragment);
    if (edit != null) {
      editAttributes(edit, xml);
      String[] labels = Labels.getLabels(edit);
      if (labels.length > 0) xml.element("labels", String.join(",", labels));
    } else {
      String modified = loader.getModifiedDate(fragment);
      if (modified != null) xml.attribute("modified", modified);
      String content = loader.getLocatorContent(fragment);
      if (content != null) xml.writeXML(content);
    }
    // Notes are loaded once for all fragments and then reused.
    List<XLink> fragmentNotes = loadNotes().get(fragment);
    if (fragmentNotes != null && !fragmentNotes.isEmpty()) {
      xml.openElement("notes", true);
      for (XLink note : fragmentNotes) note(note, xml);
      xml.closeElement();
    }
    // Without a group, as for an external URI, cross references are skipped.
    if (reverseXRefs && this.group != null) {
      try {
        List<XLink> xrefs = DatabaseQuery.getReverseXRefsByURIFragmentGroup(this.db, this.uri, fragment, this.group);
        if (!xrefs.isEmpty()) {
          xml.openElement("reversexrefs", true);
          for (XLink xref : xrefs) new XRef(xref).reverseXRefToPSML(xml);
          xml.closeElement();
        }
      } catch (QueryFailedException ex) {
        // Query failures become IOException so callers handle a single exception type.
        throw new IOException("Unable to load the cross references to " + fragment, ex);
      }
    }
    xml.closeElement();
  }

  /**
   * Returns the edit of the fragment that the version built uses.
   *
   * @param fragment     the fragment ID
   * @param ignoreDrafts whether drafts are left out even for the draft member
   * @return the edit, or null if the fragment has no edit for this version
   */
  public @Nullable XLink loadLastEditFragmentFromDB(String fragment, boolean ignoreDrafts) throws IOException {
    // An external URI has no stored edits.
    if (this.group == null) return null;
    try {
      List<Long> ids = DatabaseQuery.getXLinkIDsByURIGroupEditsFragment(this.db, this.uri, this.group, fragment);
      Date until = this.version != null ? this.version.getDate() : null;
      // The IDs are scanned from the end of the list, so the last matching edit is returned.
      for (int i = ids.size() - 1; i >= 0; i--) {
        XLink edit = DatabaseQuery.getXLinkById(this.db, ids.get(i));
        if (edit == null) continue;
        // For the original version only the original edit counts; the date and draft rules do not
        // apply.
        if (this.original) {
          if ("Documentation-Original".equals(edit.getContentRole())) return edit;
          continue;
        }
        // Edits dated after the release are left out; an edit with no date is kept.
        if (until != null && edit.getDate() != null && edit.getDate().after(until)) continue;
        // Drafts are never part of a release; otherwise they are kept only for the draft member,
        // unless ignoreDrafts is set.
        if (DRAFT.equals(edit.getStatus()) && (ignoreDrafts || until != null || !isDraftMember(edit))) continue;
        return edit;
      }
      // Null sends callers to the loader content.
      return null;
    } catch (QueryFailedException ex) {
      throw new IOException("Unable to load the edits of fragment " + fragment, ex);
    }
  }

  /**
   * Writes a note attached to a fragment.
   */
  public static void note(XLink note, XMLWriter xml) throws IOException {
    note(note, new XMLOutputPrinter(xml));
  }

  /**
   * Prints a note attached to a fragment: its ID, title, dates, labels, author and content.
   */
  public static void note(XLink note, OutputPrinter out) {
    out.startObject("note");
    out.field("id", note.getId());
    out.optionalField("title", note.getContentTitle());
    out.optionalField("created", note.getDate());
    out.optionalField("modified", note.getModifiedDate());
    String[] labels = Labels.getLabels(note);
    if (labels.length > 0) out.field("labels", labels, FieldOption.DEFAULT);
    new UniversalPrinter(out).writeAuthor(note, false);
    // Only the first content of the note is written.
    Content content = note.getContentsCol().stream().findFirst().orElse(null);
    if (content != null && content.getData() != null) {
      String type = content.getType();
      // XML media types such as "application/xml" or "image/svg+xml" are copied as XML; other data
      // is written as the text of an element.
      boolean xmlData = type != null && (type.endsWith("/xml") || type.endsWith("+xml"));
      out.field("content", content.getData(), xmlData ? FieldOption.XML_COPY : FieldOption.XML_ELEMENT);
    }
    out.endObject();
  }

  /**
   * Writes a version (release) of a document.
   */
  public static void version(XLink version, XMLWriter xml) throws IOException {
    new UniversalPrinter(new XMLOutputPrinter(xml)).writeVersion(version);
  }

  // private helpers -------------------------------------------------------------------------------

  private @Nullable XLink loadEdit(String fragment) throws IOException {
    Optional<XLink> edit = this.edits.get(fragment);
    // A null entry means the fragment was never looked up; an empty Optional means it has no edit,
    // so the database is queried at most once per fragment.
    if (edit == null) {
      edit = Optional.ofNullable(loadLastEditFragmentFromDB(fragment, false));
      this.edits.put(fragment, edit);
    }
    return edit.orElse(null);
  }

  private boolean isDraftMember(XLink edit) {
    Long member = this.draftMemberId;
    // The draft belongs to the member if they own it or last modified it; with no draft member
    // set, drafts are never included.
    return member != null && (edit.getMember() != null && member.equals(edit.getMember().getId())
        || edit.getModifiedBy() != null && member.equals(edit.getModifiedBy().getId()));
  }

  private static void editAttributes(XLink edit, XMLWriter xml) throws IOException {
    xml.attribute("editid", edit.getId().toString());
    // The creation date is used when the edit was never modified.
    Date modified = edit.getModifiedDate() != null ? edit.getModifiedDate() : edit.getDate();
    if (modified != null) xml.attribute("modified", ISO8601.format(modified.getTime(), ISO8601.DATETIME));
    if (DRAFT.equals(edit.getStatus())) xml.attribute("draft", "true");
  }

  /** @return the content of an edit as XML, a media fragment for content that is not PSML. */
  private static @Nullable String editContent(XLink edit, String fragment) {
    Content content = edit.getContentsCol().stream().findFirst().orElse(null);
    if (content == null || content.getData() == null) return null;
    String type = content.getType();
    // Content with no type or the PSML type is written as is.
    if (type == null || PSML.equals(type)) return content.getData();
    // Other content is wrapped in a media fragment; types ending in "xml" are inserted raw,
    // anything else is escaped as text.
    return "<media-fragment id=\"" + XML.escapeAttr(fragment) + "\" mediatype=\"" + XML.escapeAttr(type) + "\">"
        + (type.endsWith("xml") ? content.getData() : XML.escape(content.getData())) + "</media-fragment>";
  }

  private @Nullable String currentStatus() throws IOException {
    try {
      XLink root = URIRule.getRootWorkflowForURI(this.db, this.uri);
      // With no root workflow the status attribute is omitted.
      return root == null ? null : URIRule.getLatestWorkflowForURI(this.db, root).getStatus();
    } catch (QueryFailedException ex) {
      throw new IOException("Unable to load the workflow of URI " + this.uri.getId(), ex);
    }
  }

  private Map<String, List<XLink>> loadNotes() throws IOException {
    if (this.notes == null) {
      // Without a group the empty map is cached, so the database is never queried.
      if (this.group == null) return this.notes = Map.of();
      try {
        // For a release the notes are bounded by its date; otherwise no date is passed.
        Date until = this.version != null ? this.version.getDate() : null;
        this.notes = DatabaseQuery.getXLinksByURIGroupNotesCreationBeforeAfter(this.db, this.uri, this.group.getId(), null, until);
      } catch (QueryFailedException ex) {
        throw new IOException("Unable to load the notes of URI " + this.uri.getId(), ex);
      }
    }
    return this.notes;
  }
}

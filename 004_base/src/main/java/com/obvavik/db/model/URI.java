package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Predicate;
import com.obvavik.db.Table;
import com.obvavik.db.util.URIs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * A document, folder or external link, identified by scheme, host, port and (URL-encoded) path.
 */
public final class URI extends Persistent {

  /** The table of URIs. */
  public static final Table<URI> TABLE = new Table<>("uri", () -> new URI(null));

  /**
   * Private, so URIs come only from create or the table's factory.
   */
  private URI(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new URI, not stored yet. */
  public static URI create(Database db) {
    return new URI(db);
  }

  /** Stores the URI, with its creation date and whether it is external; returns it. */
  public URI insert(Database db) throws DatabaseException {
    // A creation date set before insert is kept. Otherwise the current time is stored with the
    // row.
    if (getDateCreated() == null) set("date_created", new Date());
    // URIs.isExternal receives this unstored URI, so the fields it reads have to be set before
    // insert. An explicit FALSE is kept.
    if (getExternal() == null) set("external", URIs.isExternal(this));
    insertRow(db);
    return this;
  }

  /** Deletes the URI with its locators. */
  public void delete(Database db) throws DeleteFailedException {
    deleteRow(db);
  }

  public String getScheme() { return str("scheme"); }

  public void setScheme(@Nullable String s) { set("scheme", s); }

  /**
   * May be null; the Publication constructor checks for that.
   */
  public Host getHost() { return ref(Host.TABLE, "host_id"); }

  public void setHost(@Nullable Host h) { set("host_id", h); }

  /** @return The port, null for the scheme's default. */
  public @Nullable Integer getPort() { return integer("port"); }

  public void setPort(@Nullable Integer p) { set("port", p); }

  /** @return The path, URL-encoded. */
  public String getPath() { return str("path"); }

  public void setPath(@Nullable String s) { set("path", s); }

  /** @return The media type, or "folder". */
  public @Nullable String getType() { return str("type"); }

  public void setType(@Nullable String s) { set("type", s); }

  public @Nullable String getBehavior() { return str("behavior"); }

  public void setBehavior(@Nullable String s) { set("behavior", s); }

  public @Nullable String getDescription() { return str("description"); }

  public void setDescription(@Nullable String s) { set("description", s); }

  public @Nullable String getDocID() { return str("doc_id"); }

  public void setDocID(@Nullable String s) { set("doc_id", s); }

  public @Nullable String getUserTitle() { return str("user_title"); }

  public void setUserTitle(@Nullable String s) { set("user_title", s); }

  public @Nullable Long getSize() { return lng("size"); }

  public void setSize(@Nullable Long n) { set("size", n); }

  public @Nullable Date getLastModified() { return date("last_modified"); }

  public void setLastModified(@Nullable Date d) { set("last_modified", d); }

  public @Nullable Date getDateCreated() { return date("date_created"); }

  /** @return The labels, comma-separated (set through {@link com.obvavik.db.util.Labels}). */
  public @Nullable String getLabels() { return str("labels"); }

  /** @param labels The labels, comma-separated. */
  public void setLabels(@Nullable String labels) { set("labels", labels); }

  public @Nullable Boolean getExternal() { return bool("external"); }

  /**
   * Null reads as false.
   */
  public boolean isExternal() { return Boolean.TRUE.equals(getExternal()); }

  public @Nullable Boolean getArchived() { return bool("archived"); }

  /**
   * Null reads as false.
   */
  public boolean isArchived() { return Boolean.TRUE.equals(getArchived()); }

  /**
   * An exact, case-sensitive match. Any other type counts as a document.
   */
  public boolean isFolder() { return "folder".equals(getType()); }

  /** @return The root XLink, which holds the properties and history of the URI. */
  public @Nullable XLink getXLink() { return ref(XLink.TABLE, "xlink_id"); }

  public void setXLink(@Nullable XLink x) { set("xlink_id", x); }

  /** @return The path, URL-decoded. */
  public String getDecodedPath() {
    String path = getPath();
    // Each '+' is escaped first, so a literal plus survives decoding instead of becoming a space.
    // For example, "a+b%20c" gives "a+b c". A null path gives "".
    return path == null ? "" : URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /** @return The user title, or else the file name of the path. */
  public String getDisplayTitle() {
    String title = getUserTitle();
    // An empty user title counts as none.
    if (title != null && !title.isEmpty()) return title;
    String path = getDecodedPath();
    // A trailing slash is dropped so a folder shows its own name: "/docs/" gives "docs". A bare
    // "/" is left alone and so yields "".
    if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
    // "/docs/guide.pdf" gives "guide.pdf". A path without any slash is returned whole.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public Iterator<GroupURI> getGroupURIs() { return getGroupURIsCol().iterator(); }

  /** @return The group URIs (folders) of this URI. */
  public Collection<GroupURI> getGroupURIsCol() {
    // Goes through the uri_group_uri join table that addGroupURIs and removeGroupURIs write.
    return list(GroupURI.TABLE, "t.id IN (SELECT group_uri_id FROM uri_group_uri WHERE uri_id = ?)", null, getId());
  }

  /**
   * removeGroupURIs must use the same table and columns.
   */
  public void addGroupURIs(GroupURI guri) { link("uri_group_uri", "uri_id", "group_uri_id", guri); }

  public void removeGroupURIs(GroupURI guri) { unlink("uri_group_uri", "uri_id", "group_uri_id", guri); }

  public Iterator<Locator> getLocators() { return getLocatorsCol().iterator(); }

  /** @param predicate A filter from {@link com.obvavik.db.Predicates}. */
  public Iterator<Locator> getLocators(Predicate predicate) { return getLocatorsCol(predicate).iterator(); }

  /**
   * The locators whose uri_id is this URI. Locator.getURI reads that column back.
   */
  public Collection<Locator> getLocatorsCol() { return list(Locator.TABLE, "t.uri_id = ?", null, getId()); }

  /** @param predicate A filter from {@link com.obvavik.db.Predicates}. */
  public Collection<Locator> getLocatorsCol(Predicate predicate) { return list(Locator.TABLE, "t.uri_id = ?", predicate, getId()); }

  /**
   * uri_id is the locator's column pointing at this URI. removeLocators has to name the same
   * column.
   */
  public void addLocators(Locator loc) { addChild(loc, "uri_id"); }

  public void removeLocators(Locator loc) { removeChild(loc, "uri_id"); }
}

package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Predicate;
import com.obvavik.db.Table;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * A link or annotation: a comment, task, version, release, publication, xref, attachment or property
 * set, depending on its content role. It holds contents, is visible to groups, hangs on locators and
 * threads replies.
 */
public final class XLink extends Persistent {

  /** The table of XLinks. */
  public static final Table<XLink> TABLE = new Table<>("xlink", XLink::new);

  /** A new XLink, bound to a database when inserted. */
  public XLink() {
    // Not bound to a database until insert binds one.
    super(TABLE, null);
  }

  /**
   * Used by the table's factory and by create.
   */
  private XLink(Database db) {
    super(TABLE, db);
  }

  /** @return A new XLink, not stored yet. */
  public static XLink create(Database db) {
    // Bound to the database but not inserted; insert still has to be called.
    return new XLink(db);
  }

  /** Stores the XLink with its pending contents and links; returns it. */
  public XLink insert(Database db) throws DatabaseException {
    insertRow(db);
    return this;
  }

  /** Deletes the XLink, its contents and its link rows. */
  public void delete(Database db) throws DeleteFailedException {
    deleteRow(db);
  }

  public @Nullable Member getMember() { return ref(Member.TABLE, "member_id"); }

  public void setMember(@Nullable Member m) { set("member_id", m); }

  public @Nullable String getAuthorName() { return str("author_name"); }

  public void setAuthorName(@Nullable String s) { set("author_name", s); }

  public @Nullable String getAuthorEmail() { return str("author_email"); }

  public void setAuthorEmail(@Nullable String s) { set("author_email", s); }

  public @Nullable String getExternalUserId() { return str("external_user_id"); }

  public void setExternalUserId(@Nullable String s) { set("external_user_id", s); }

  public @Nullable Member getModifiedBy() { return ref(Member.TABLE, "modified_by_id"); }

  public void setModifiedBy(@Nullable Member m) { set("modified_by_id", m); }

  public @Nullable Date getModifiedDate() { return date("modified_date"); }

  public void setModifiedDate(@Nullable Date d) { set("modified_date", d); }

  public @Nullable Member getAssignedTo() { return ref(Member.TABLE, "assigned_to_id"); }

  public void setAssignedTo(@Nullable Member m) { set("assigned_to_id", m); }

  public @Nullable Date getAssignedDate() { return date("assigned_date"); }

  public void setAssignedDate(@Nullable Date d) { set("assigned_date", d); }

  public @Nullable Member getStatusChangedBy() { return ref(Member.TABLE, "status_changed_by_id"); }

  public void setStatusChangedBy(@Nullable Member m) { set("status_changed_by_id", m); }

  public @Nullable Date getStatusChangedDate() { return date("status_changed_date"); }

  public void setStatusChangedDate(@Nullable Date d) { set("status_changed_date", d); }

  public @Nullable String getContentRole() { return str("content_role"); }

  public void setContentRole(@Nullable String s) { set("content_role", s); }

  public @Nullable String getContentTitle() { return str("content_title"); }

  public void setContentTitle(@Nullable String s) { set("content_title", s); }

  public @Nullable String getType() { return str("type"); }

  public void setType(@Nullable String s) { set("type", s); }

  public @Nullable String getStatus() { return str("status"); }

  public void setStatus(@Nullable String s) { set("status", s); }

  public @Nullable String getPriority() { return str("priority"); }

  public void setPriority(@Nullable String s) { set("priority", s); }

  /** @return The properties, encoded as {@link com.obvavik.db.util.ObjectProperties} does. */
  public @Nullable String getProperties() { return str("properties"); }

  public void setProperties(@Nullable String s) { set("properties", s); }

  /** @return The creation date. */
  public Date getDate() { return date("date"); }

  public void setDate(@Nullable Date d) { set("date", d); }

  public @Nullable Date getDueDate() { return date("due_date"); }

  public void setDueDate(@Nullable Date d) { set("due_date", d); }

  /** @return The latest accepted entry of the thread this XLink starts, or null. */
  public @Nullable XLink getThreadEnd() { return ref(TABLE, "thread_end_id"); }

  /**
   * The thread end is another row of the same table.
   */
  public void setThreadEnd(@Nullable XLink x) { set("thread_end_id", x); }

  public @Nullable Boolean getAccepted() { return bool("accepted"); }

  /**
   * Null reads as false here; getAccepted keeps null apart from false.
   */
  public boolean isAccepted() { return Boolean.TRUE.equals(getAccepted()); }

  public void setAccepted(@Nullable Boolean b) { set("accepted", b); }

  public @Nullable Boolean getAuthorOnly() { return bool("author_only"); }

  /**
   * Null reads as false, as in isAccepted.
   */
  public boolean isAuthorOnly() { return Boolean.TRUE.equals(getAuthorOnly()); }

  public void setAuthorOnly(@Nullable Boolean b) { set("author_only", b); }

  public @Nullable Boolean getModeratorOnly() { return bool("moderator_only"); }

  public void setModeratorOnly(@Nullable Boolean b) { set("moderator_only", b); }

  /** @return The URI whose root (properties) XLink this is, or null. */
  public @Nullable URI getUri() {
    return one(URI.TABLE, "t.xlink_id = ?", getId());
  }

  /**
   * Goes through getContentsCol, so both forms return the same rows.
   */
  public Iterator<Content> getContents() { return getContentsCol().iterator(); }

  public Collection<Content> getContentsCol() { return list(Content.TABLE, "t.xlink_id = ?", null, getId()); }

  /** Adds a content part, inserted with this XLink. */
  public void addContents(Content c) { addChild(c, "xlink_id"); }

  public Iterator<GroupForXLink> getGroupsForXLink() { return getGroupsForXLinkCol().iterator(); }

  /** @param predicate A filter from {@link com.obvavik.db.Predicates}. */
  public Iterator<GroupForXLink> getGroupsForXLink(Predicate predicate) {
    // The id fills the placeholder, and the predicate narrows the rows further.
    return list(GroupForXLink.TABLE, "t.xlink_id = ?", predicate, getId()).iterator();
  }

  public Collection<GroupForXLink> getGroupsForXLinkCol() { return list(GroupForXLink.TABLE, "t.xlink_id = ?", null, getId()); }

  public void addGroupsForXLink(GroupForXLink gfx) { addChild(gfx, "xlink_id"); }

  public void removeGroupsForXLink(GroupForXLink gfx) { removeChild(gfx, "xlink_id"); }

  public Iterator<LocatorForXLink> getLocatorsForXLink() { return getLocatorsForXLinkCol().iterator(); }

  /** @param predicate A filter from {@link com.obvavik.db.Predicates}. */
  public Iterator<LocatorForXLink> getLocatorsForXLink(Predicate predicate) {
    return list(LocatorForXLink.TABLE, "t.xlink_id = ?", predicate, getId()).iterator();
  }

  public Collection<LocatorForXLink> getLocatorsForXLinkCol() { return list(LocatorForXLink.TABLE, "t.xlink_id = ?", null, getId()); }

  public void addLocatorsForXLink(LocatorForXLink lfx) { addChild(lfx, "xlink_id"); }

  public void removeLocatorsForXLink(LocatorForXLink lfx) { removeChild(lfx, "xlink_id"); }

  /** @return The replies, oldest first, without this XLink itself (a thread root lists itself). */
  public Iterator<XLink> getReplies() { return getRepliesCol().iterator(); }

  /** @return The replies, as {@link #getReplies()}. */
  public Collection<XLink> getRepliesCol() {
    // The id is passed twice, once for the parent match and once to drop this XLink's own row.
    return list(TABLE, "t.id IN (SELECT reply_id FROM xlink_reply WHERE parent_id = ?) AND t.id <> ?", null, getId(), getId());
  }

  /**
   * Writes a row in xlink_reply, with this XLink as parent_id and the argument as reply_id.
   */
  public void addReplies(XLink reply) { link("xlink_reply", "parent_id", "reply_id", reply); }

  public void removeReplies(XLink reply) { unlink("xlink_reply", "parent_id", "reply_id", reply); }

  /** @return The XLinks this one replies to, without itself. */
  public Iterator<XLink> getReplyTos() {
    // The reverse of getRepliesCol: the parents of this id, again without this XLink itself.
    return list(TABLE, "t.id IN (SELECT parent_id FROM xlink_reply WHERE reply_id = ?) AND t.id <> ?", null, getId(), getId()).iterator();
  }

  /**
   * Writes the same xlink_reply row as parent.addReplies(this), so both directions read one row.
   */
  public void addReplyTos(XLink parent) { parent.addReplies(this); }

  /** @return The links that attach this XLink (a version) to others (publications). */
  public Collection<XLinkForAttachedXLink> getAttached() { return list(XLinkForAttachedXLink.TABLE, "t.xlink_id = ?", null, getId()); }

  /**
   * Puts this XLink, the version, in xlink_id; the publication goes in attached_xlink_id.
   */
  public void addAttached(XLinkForAttachedXLink att) { addChild(att, "xlink_id"); }
}

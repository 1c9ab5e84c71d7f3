package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

/**
 * Attaches an XLink (a version) to another (a publication).
 */
public final class XLinkForAttachedXLink extends Persistent {

  /** The table of attachments. */
  public static final Table<XLinkForAttachedXLink> TABLE = new Table<>("xlink_for_attached_xlink", XLinkForAttachedXLink::new);

  /** A new attachment, bound to a database when inserted. */
  public XLinkForAttachedXLink() {
    // Not bound to a database until insert binds one.
    super(TABLE, null);
  }

  /** Stores the attachment; returns it. */
  public XLinkForAttachedXLink insert(Database db) throws DatabaseException {
    insertRow(db);
    return this;
  }

  /** Deletes the attachment. */
  public void delete(Database db) throws DeleteFailedException {
    deleteRow(db);
  }

  /**
   * xlink_id holds the version, and attached_xlink_id holds the publication it is attached to.
   */
  public XLink getXLink() { return ref(XLink.TABLE, "xlink_id"); }

  public void setXLink(XLink x) { set("xlink_id", x); }

  public XLink getAttachedXLink() { return ref(XLink.TABLE, "attached_xlink_id"); }

  public void setAttachedXLink(XLink x) { set("attached_xlink_id", x); }
}

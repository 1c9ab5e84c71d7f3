package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * The link between a locator and an XLink, with its role ("xref-source", "xref-link", "file-…"),
 * title and label.
 */
public final class LocatorForXLink extends Persistent {

  /** The table of locator links. */
  public static final Table<LocatorForXLink> TABLE = new Table<>("locator_for_xlink", () -> new LocatorForXLink(null));

  /**
   * Private, so links come only from create or the table's factory.
   */
  private LocatorForXLink(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new link, stored when added to a locator or XLink. */
  public static LocatorForXLink create(Database db) {
    // There is no insert here, so the link reaches the database only by being added, for example
    // through Locator.addXLinksForLocator.
    return new LocatorForXLink(db);
  }

  /** Deletes the link. */
  public void delete(Database db) throws DeleteFailedException {
    deleteRow(db);
  }

  /**
   * There is no setter. locator_id is filled when the link is added to a locator.
   */
  public Locator getLocator() { return ref(Locator.TABLE, "locator_id"); }

  public XLink getXLink() { return ref(XLink.TABLE, "xlink_id"); }

  public void setXLink(@Nullable XLink x) { set("xlink_id", x); }

  /**
   * For example "xref-source", "xref-link" or a "file-…" role.
   */
  public @Nullable String getRole() { return str("role"); }

  public void setRole(@Nullable String s) { set("role", s); }

  public @Nullable String getTitle() { return str("title"); }

  public void setTitle(@Nullable String s) { set("title", s); }

  public @Nullable String getLabel() { return str("label"); }

  public void setLabel(@Nullable String s) { set("label", s); }
}

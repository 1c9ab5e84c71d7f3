package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Predicate;
import com.obvavik.db.Table;

import java.util.Collection;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * A fragment of a URI ("default" for the whole document) on which XLinks hang; a group's default
 * locator has no URI.
 */
public final class Locator extends Persistent {

  /** The table of locators. */
  public static final Table<Locator> TABLE = new Table<>("locator", () -> new Locator(null));

  /**
   * Private, so locators come only from create or the table's factory.
   */
  private Locator(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new locator, not stored yet. */
  public static Locator create(Database db) {
    return new Locator(db);
  }

  /** Stores the locator; returns it. */
  public Locator insert(Database db) throws DatabaseException {
    insertRow(db);
    return this;
  }

  /** Deletes the locator with its links to XLinks. */
  public void delete(Database db) throws DeleteFailedException {
    deleteRow(db);
  }

  public @Nullable String getFragment() { return str("fragment"); }

  /**
   * "default" stands for the whole document.
   */
  public void setFragment(@Nullable String s) { set("fragment", s); }

  public void setBehavior(@Nullable String s) { set("behavior", s); }

  /** @return The URI, null for a group's default locator. */
  public @Nullable URI getURI() { return ref(URI.TABLE, "uri_id"); }

  /** @return The links of this locator to XLinks. */
  public Iterator<LocatorForXLink> getXLinksForLocator() {
    // The same query as getXLinksForLocatorCol(null): every link of this locator.
    return list(LocatorForXLink.TABLE, "t.locator_id = ?", null, getId()).iterator();
  }

  /** @param predicate A filter from {@link com.obvavik.db.Predicates}, or null for all. */
  public Iterator<LocatorForXLink> getXLinksForLocator(@Nullable Predicate predicate) {
    // Iterates over the same query as getXLinksForLocatorCol.
    return getXLinksForLocatorCol(predicate).iterator();
  }

  /** @param predicate A filter from {@link com.obvavik.db.Predicates}, or null for all. */
  public Collection<LocatorForXLink> getXLinksForLocatorCol(@Nullable Predicate predicate) {
    // A null predicate gives every link of this locator.
    return list(LocatorForXLink.TABLE, "t.locator_id = ?", predicate, getId());
  }

  /**
   * locator_id is the column in the link that points back at this locator. removeXLinksForLocator
   * has to name the same column.
   */
  public void addXLinksForLocator(LocatorForXLink lfx) { addChild(lfx, "locator_id"); }

  public void removeXLinksForLocator(LocatorForXLink lfx) { removeChild(lfx, "locator_id"); }

  /** Registers a publication XLink on this locator. */
  public void addPublications(XLink publication) { link("locator_publication", "locator_id", "xlink_id", publication); }

  /**
   * Undoes addPublications with the same table and columns. Keep the two in step.
   */
  public void removePublications(XLink publication) { unlink("locator_publication", "locator_id", "xlink_id", publication); }
}

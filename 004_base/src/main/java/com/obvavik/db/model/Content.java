package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * One body part of an XLink: text or bytes, with a media type.
 */
public final class Content extends Persistent {

  /** The table of contents. */
  public static final Table<Content> TABLE = new Table<>("content", () -> new Content(null));

  private Content(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new content, stored when added to an XLink. */
  public static Content create(Database db) {
    // Bound to db but without an id, so the setters change only memory until the insert.
    return new Content(db);
  }

  /** Stores the content; returns it. */
  public Content insert(Database db) throws DatabaseException {
    // A second call returns the same row without inserting again.
    insertRow(db);
    return this;
  }

  /** Deletes the content. */
  public void delete(Database db) throws DeleteFailedException {
    // Does nothing for content that was never inserted.
    deleteRow(db);
  }

  public @Nullable String getType() { return str("type"); }

  public void setType(@Nullable String s) { set("type", s); }

  public @Nullable String getData() { return str("data"); }

  public void setData(@Nullable String s) { set("data", s); }

  public byte @Nullable [] getBinaryData() { return bytes("binary_data"); }

  public void setBinaryData(byte @Nullable [] b) { set("binary_data", b); }
}

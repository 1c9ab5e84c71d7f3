package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * Makes an XLink visible to a group.
 */
public final class GroupForXLink extends Persistent {

  /** The table of group links. */
  public static final Table<GroupForXLink> TABLE = new Table<>("group_for_xlink", () -> new GroupForXLink(null));

  /**
   * Private, so links come only from create or the table's factory.
   */
  private GroupForXLink(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new link, stored when inserted or added to an XLink. */
  public static GroupForXLink create(Database db) {
    return new GroupForXLink(db);
  }

  /** Stores the link; returns it. */
  public GroupForXLink insert(Database db) throws DatabaseException {
    // Returns this so create(db).insert(db) can be chained.
    insertRow(db);
    return this;
  }

  /** Deletes the link. */
  public void delete(Database db) throws DeleteFailedException {
    // A failure comes back as DeleteFailedException, not the DatabaseException that insert throws.
    deleteRow(db);
  }

  public Group getGroup() { return ref(Group.TABLE, "group_id"); }

  public void setGroup(Group g) { set("group_id", g); }
}

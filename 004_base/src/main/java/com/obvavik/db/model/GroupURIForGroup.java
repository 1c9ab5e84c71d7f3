package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * The link between a group and a group URI, with the "may edit URIs" flag.
 */
public final class GroupURIForGroup extends Persistent {

  /** The table of group URI links. */
  public static final Table<GroupURIForGroup> TABLE = new Table<>("group_uri_for_group", () -> new GroupURIForGroup(null));

  /**
   * Private, so links come only from create or the table's factory.
   */
  private GroupURIForGroup(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new link, not stored yet. */
  public static GroupURIForGroup create(Database db) {
    return new GroupURIForGroup(db);
  }

  /** Stores the link; returns it. */
  public GroupURIForGroup insert(Database db) throws DatabaseException {
    // Both flags default to FALSE, so a link stored through insert always has them set. A flag
    // already set is kept.
    if (getEditURIs() == null) set("edit_uris", Boolean.FALSE);
    if (getGroupSpecific() == null) set("group_specific", Boolean.FALSE);
    // The defaults must be set before this call to be written with the row.
    insertRow(db);
    return this;
  }

  public Group getGroup() { return ref(Group.TABLE, "group_id"); }

  public void setGroup(Group g) { set("group_id", g); }

  public GroupURI getGroupURI() { return ref(GroupURI.TABLE, "group_uri_id"); }

  public void setGroupURI(GroupURI g) { set("group_uri_id", g); }

  public Boolean getEditURIs() { return bool("edit_uris"); }

  public void setEditURIs(Boolean b) { set("edit_uris", b); }

  /** @return Whether the folder belongs to this group only. */
  public Boolean getGroupSpecific() { return bool("group_specific"); }

  public void setGroupSpecific(Boolean b) { set("group_specific", b); }
}

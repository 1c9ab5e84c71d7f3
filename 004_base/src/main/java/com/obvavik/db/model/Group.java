package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * A group or a project (flag 'f'): its settings, memberships, folders and the default locator that
 * holds its properties.
 */
public final class Group extends Persistent {

  /** The table of groups. */
  public static final Table<Group> TABLE = new Table<>("grp", () -> new Group(null));

  /**
   * Private, so groups come only from create or from the table's factory, which passes a null
   * database.
   */
  private Group(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new group, not stored yet. */
  public static Group create(Database db) {
    // The group is bound to db but has no row until insert is called.
    return new Group(db);
  }

  /** Stores the group; returns it. */
  public Group insert(Database db) throws DatabaseException {
    // Returns this so create(db).insert(db) can be chained.
    insertRow(db);
    return this;
  }

  public String getName() { return str("name"); }

  public void setName(String s) { set("name", s); }

  public @Nullable String getTitle() { return str("title"); }

  public void setTitle(@Nullable String s) { set("title", s); }

  public @Nullable String getDescription() { return str("description"); }

  public void setDescription(@Nullable String s) { set("description", s); }

  public @Nullable String getOwner() { return str("owner"); }

  public void setOwner(@Nullable String s) { set("owner", s); }

  public @Nullable String getMessage() { return str("message"); }

  public void setMessage(@Nullable String s) { set("message", s); }

  public @Nullable String getHomeURL() { return str("home_url"); }

  public void setHomeURL(@Nullable String s) { set("home_url", s); }

  public @Nullable String getControlGroupName() { return str("control_group_name"); }

  public void setControlGroupName(@Nullable String s) { set("control_group_name", s); }

  public @Nullable String getDetailsForm() { return str("details_form"); }

  public void setDetailsForm(@Nullable String s) { set("details_form", s); }

  public @Nullable String getOwnerDirectory() { return str("owner_directory"); }

  public void setOwnerDirectory(@Nullable String s) { set("owner_directory", s); }

  /** @return The flag letters, or null. */
  public @Nullable String getFlags() { return str("flags"); }

  public void setFlags(@Nullable String s) { set("flags", s); }

  /** @return Whether the flags hold that letter. */
  public boolean hasFlag(char flag) {
    String flags = getFlags();
    // Null flags mean no flag is set. The letter may sit anywhere in the string, so the order of
    // letters does not matter.
    return flags != null && flags.indexOf(flag) != -1;
  }

  public @Nullable Integer getIndexVersion() { return integer("index_version"); }

  /** @return The locator that holds the group properties XLink, or null. */
  public @Nullable Locator getDefaultLocator() { return ref(Locator.TABLE, "default_locator_id"); }

  public void setDefaultLocator(@Nullable Locator loc) { set("default_locator_id", loc); }

  /** @return The group URIs (folders) of this group. */
  public Collection<GroupURI> getGroupURIsCol() {
    // The folders are found through the group_uri_for_group join table, matched on this group's
    // id, with no extra filter.
    return list(GroupURI.TABLE, "t.id IN (SELECT group_uri_id FROM group_uri_for_group WHERE group_id = ?)", null, getId());
  }

  /** Adds a membership to this group, inserted with it. */
  public void addMembersForGroup(MemberForGroup mfg) { addChild(mfg, "group_id"); }
}

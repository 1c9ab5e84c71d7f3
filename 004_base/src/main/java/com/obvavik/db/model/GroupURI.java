package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import java.util.Collection;
import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * A group folder: a URL pattern (scheme, host, port and a path that may end with "/*") shared by
 * groups.
 */
public final class GroupURI extends Persistent {

  /** The table of group URIs. */
  public static final Table<GroupURI> TABLE = new Table<>("group_uri", () -> new GroupURI(null));

  /**
   * Private, so folders come only from create or the table's factory.
   */
  private GroupURI(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new group URI, not stored yet. */
  public static GroupURI create(Database db) {
    return new GroupURI(db);
  }

  /** Stores the group URI; returns it. */
  public GroupURI insert(Database db) throws DatabaseException {
    insertRow(db);
    return this;
  }

  public String getScheme() { return str("scheme"); }

  public void setScheme(String s) { set("scheme", s); }

  public Host getHost() { return ref(Host.TABLE, "host_id"); }

  public void setHost(Host h) { set("host_id", h); }

  public Integer getPort() { return integer("port"); }

  public void setPort(@Nullable Integer p) { set("port", p); }

  /** @return The lower-case path, which may end with "/*". */
  public String getPath() { return str("path"); }

  public void setPath(String s) { set("path", s); }

  /** @return Whether the folder is external: its own flag, or else its host's. */
  public boolean isExternal() {
    // An explicit flag wins even when it is FALSE. Only a null flag falls back to the host.
    Boolean external = bool("external");
    if (external != null) return external;
    Host host = getHost();
    // With no host as well, the folder counts as internal.
    return host != null && host.isExternal();
  }

  /** @return Whether the group URI is given and external. */
  public static boolean isExternal(@Nullable GroupURI guri) {
    // Lets callers pass a lookup result directly; null counts as not external.
    return guri != null && guri.isExternal();
  }

  /**
   * Iterates over the same query as getGroupsCol.
   */
  public Iterator<Group> getGroups() { return getGroupsCol().iterator(); }

  /** @return The groups that share this folder. */
  public Collection<Group> getGroupsCol() {
    // Reads the same group_uri_for_group rows as Group.getGroupURIsCol, from the folder's side.
    return list(Group.TABLE, "t.id IN (SELECT group_id FROM group_uri_for_group WHERE group_uri_id = ?)", null, getId());
  }

  /** @return The links of this folder to its groups. */
  public Collection<GroupURIForGroup> getGroupURIForGroupsCol() {
    // Returns the link rows themselves, so callers can read edit_uris and group_specific per
    // group.
    return list(GroupURIForGroup.TABLE, "t.group_uri_id = ?", null, getId());
  }
}

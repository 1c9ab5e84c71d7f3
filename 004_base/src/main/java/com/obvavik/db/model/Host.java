package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import java.util.Iterator;

import org.jspecify.annotations.Nullable;

/**
 * A known host name: internal, virtual or external.
 */
public final class Host extends Persistent {

  /** The table of hosts. */
  public static final Table<Host> TABLE = new Table<>("host", () -> new Host(null));

  /**
   * Private, so hosts come only from create or the table's factory.
   */
  private Host(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return A new host, not stored yet. */
  public static Host create(Database db) {
    return new Host(db);
  }

  /** Stores the host; returns it. */
  public Host insert(Database db) throws DatabaseException {
    // Both flags default to FALSE before the row is written. A value set earlier, including TRUE,
    // is kept.
    if (bool("external") == null) set("external", Boolean.FALSE);
    if (bool("virtual") == null) set("virtual", Boolean.FALSE);
    insertRow(db);
    return this;
  }

  public String getName() { return str("name"); }

  public void setName(String s) { set("name", s); }

  /**
   * Null reads as false, so a row without the flag counts as internal.
   */
  public boolean isExternal() { return Boolean.TRUE.equals(bool("external")); }

  public void setExternal(boolean b) { set("external", b); }

  /**
   * Null reads as false here too.
   */
  public boolean isVirtual() { return Boolean.TRUE.equals(bool("virtual")); }

  /** @return The other names of this host. */
  public Iterator<HostAlias> getHostAliases() { return list(HostAlias.TABLE, "t.host_id = ?", null, getId()).iterator(); }
}

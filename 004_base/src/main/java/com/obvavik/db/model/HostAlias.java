package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import org.jspecify.annotations.Nullable;

/**
 * Another name for a host.
 */
public final class HostAlias extends Persistent {

  /** The table of host aliases. */
  public static final Table<HostAlias> TABLE = new Table<>("host_alias", () -> new HostAlias(null));

  /**
   * Private and without create or insert, so aliases are only read here.
   */
  private HostAlias(@Nullable Database db) {
    super(TABLE, db);
  }

  public String getName() { return str("name"); }
}

package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Rules for hosts: host names are compared in lower case, and a host alias stands for its host.
 */
public final class HostRule {

  private HostRule() {
  }

  /**
   * @param hostname a host name or one of its aliases
   * @return the name of the host the alias stands for, or the lower-case host name if it is no alias
   */
  public static String resolveAlias(Database db, String hostname) throws QueryFailedException {
    // Locale.ROOT keeps lower-casing independent of the server locale, so names compare the same
    // everywhere.
    String name = hostname.toLowerCase(Locale.ROOT);
    // A real host name wins over an alias with the same text.
    if (DatabaseQuery.getHostByName(db, name) != null) return name;
    Host host = DatabaseQuery.getHostByAlias(db, name);
    // An unknown name is still returned, lower-cased; resolveHost then gives null for it.
    return host != null ? host.getName() : name;
  }

  /**
   * @param hostname a host name or one of its aliases
   * @return the host, or null if the name is unknown
   */
  public static @Nullable Host resolveHost(Database db, String hostname) throws QueryFailedException {
    return DatabaseQuery.getHostByName(db, resolveAlias(db, hostname));
  }

  /**
   * Stores a new host.
   *
   * @param hostname the host name
   * @param external whether the host is outside this server
   * @return the stored host
   */
  public static Host createHost(Database db, String hostname, boolean external) throws DatabaseException {
    Host host = Host.create(db);
    // The name is stored lower case so that resolveAlias, which lower-cases its input, finds it.
    host.setName(hostname.toLowerCase(Locale.ROOT));
    host.setExternal(external);
    return host.insert(db);
  }
}

package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Queries for OAuth clients.
 */
public final class OAuthQuery {

  /**
   * Holds only static queries.
   */
  private OAuthQuery() {
  }

  /** @return The client with that identifier, or null. */
  public static @Nullable Client getClientByIdentifier(Database db, String identifier) throws QueryFailedException {
    return db.first(Client.TABLE, "SELECT * FROM oauth_client WHERE identifier = ?", identifier);
  }

  /** @return The clients whose client URI starts with the prefix. */
  public static List<Client> listClientsByClientURIStartsWith(Database db, String prefix) throws QueryFailedException {
    // LEFT with the prefix length compares the prefix literally, so % and _ in it match only
    // themselves.
    return db.select(Client.TABLE, "SELECT * FROM oauth_client WHERE LEFT(client_uri, ?) = ? ORDER BY id", prefix.length(), prefix);
  }
}

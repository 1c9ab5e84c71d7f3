package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;
import com.obvavik.db.oauth.Client;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A webhook: where to send which events, for which projects and groups.
 */
public final class Webhook extends Persistent {

  /** The table of webhooks. */
  public static final Table<Webhook> TABLE = new Table<>("webhook", () -> new Webhook(null));

  /**
   * Only the table's factory builds webhooks, and it passes no database.
   */
  private Webhook(@Nullable Database db) {
    super(TABLE, db);
  }

  public Date getDateCreated() { return date("date_created"); }

  public Date getDateModified() { return date("date_modified"); }

  public String getURL() { return str("url"); }

  public String getServer() { return str("server"); }

  public @Nullable String getName() { return str("name"); }

  /** @return The projects, as a list in text, or null. */
  public @Nullable String getProjects() { return str("projects"); }

  /** @return The groups, as a list in text, or null. */
  public @Nullable String getGroups() { return str("groups"); }

  /** @return The events, as a list in text, or null. */
  public @Nullable String getEvents() { return str("events"); }

  /**
   * A null column reads as false.
   */
  public boolean getInsecureSSL() { return Boolean.TRUE.equals(bool("insecure_ssl")); }

  /** @return The kind of object the webhook reports. */
  public String getObject() { return String.valueOf(str("object")); }

  /** @return The format of the messages. */
  public String getFormat() { return String.valueOf(str("format")); }

  /** @return The status of the webhook. */
  public String getStatus() { return String.valueOf(str("status")); }

  /** @return The OAuth client that signs the messages, or null. */
  public @Nullable Client getClient() { return ref(Client.TABLE, "client_id"); }
}

package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;
import com.obvavik.db.model.Member;

import java.util.Date;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * A registered OAuth client application.
 */
public final class Client extends Persistent {

  /** How a client obtains its tokens; {@link #toString()} gives the OAuth name. */
  public enum GrantType {
    /**
     * Each constant prints as its OAuth grant name, CLIENT_CREDENTIALS as "client_credentials".
     */
    AUTHORIZATION_CODE, CLIENT_CREDENTIALS;

    @Override
    public String toString() {
      // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** The table of clients. */
  public static final Table<Client> TABLE = new Table<>("oauth_client", () -> new Client(null));

  private Client(@Nullable Database db) {
    super(TABLE, db);
  }

  public String getIdentifier() { return str("identifier"); }

  public String getName() { return str("name"); }

  public boolean getRequiresConsent() { return Boolean.TRUE.equals(bool("requires_consent")); }

  public boolean getConfidential() { return Boolean.TRUE.equals(bool("confidential")); }

  /** @return The grant type, authorization code by default. */
  public GrantType getGrantType() {
    String type = str("grant_type");
    // A stored value that names no constant makes valueOf throw IllegalArgumentException;
    // "client_credentials" reads back as CLIENT_CREDENTIALS.
    return type != null ? GrantType.valueOf(type.toUpperCase(Locale.ROOT)) : GrantType.AUTHORIZATION_CODE;
  }

  public @Nullable Date getDateCreated() { return date("created"); }

  public @Nullable Date getDateModified() { return date("modified"); }

  public @Nullable Date getDateLastToken() { return date("last_token"); }

  public @Nullable String getAppName() { return str("app_name"); }

  public @Nullable String getWebhookSecret() { return str("webhook_secret"); }

  public @Nullable String getRedirectURI() { return str("redirect_uri"); }

  public @Nullable String getDescription() { return str("description"); }

  public @Nullable String getClientURI() { return str("client_uri"); }

  /** @return The scopes the client may ask for, separated by spaces, or null. */
  public @Nullable String getScope() { return str("scope"); }

  public @Nullable Member getMember() { return ref(Member.TABLE, "member_id"); }

  /** @return How long its access tokens last. */
  public long getAccessTokenMaxAge(TimeUnit unit) {
    // The column holds seconds and convert truncates, so 3600 in MINUTES gives 60.
    return unit.convert(lng("access_token_max_age"), TimeUnit.SECONDS);
  }

  /** @return How long its refresh tokens last. */
  public long getRefreshTokenMaxAge(TimeUnit unit) {
    return unit.convert(lng("refresh_token_max_age"), TimeUnit.SECONDS);
  }

  /**
   * @param requested The scopes asked for, separated by spaces or commas; empty for all.
   * @return The requested scopes that the client may have (all of its scopes if none is asked).
   */
  public String filterScopes(String requested) {
    // A client with no scope gets nothing when specific scopes are asked for.
    String allowed = getScope() != null ? getScope() : "";
    // A blank request returns the stored scope string as it is, without filtering.
    if (requested.isBlank()) return allowed;
    StringJoiner granted = new StringJoiner(" ");
    for (Scope s : Scope.fromDelimitedString(requested)) {
      // Unknown tokens on either side are dropped. The result follows Scope's declaration order,
      // so "guest,admin" against "admin guest" gives "admin guest".
      if (Scope.fromDelimitedString(allowed).contains(s)) granted.add(s.toString());
    }
    return granted.toString();
  }

  /** Records that a token was just issued to this client. */
  public void updateLastToken() {
    set("last_token", new Date());
  }
}

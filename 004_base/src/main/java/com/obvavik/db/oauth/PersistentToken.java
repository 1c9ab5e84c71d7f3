package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;
import com.obvavik.db.model.Member;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * A token sent to a member (by mail or cookie) to confirm an action; only its hash is stored.
 */
public final class PersistentToken extends Persistent {

  /** What a token may be used for. */
  public enum Purpose {
    ACTIVATE_MEMBER, RESET_PASSWORD, CHANGE_EMAIL, REMEMBER_ME;

    /** @return The scope of tokens for this purpose ("reset-password"). */
    public String scope() {
      return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
  }

  /** The table of persistent tokens. */
  public static final Table<PersistentToken> TABLE = new Table<>("persistent_token", () -> new PersistentToken(null));

  /**
   * One shared SecureRandom serves all threads.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Set only on the instance that issuePSToken returns; rows read from the table leave it null.
   */
  private @Nullable String actualToken;

  private PersistentToken(@Nullable Database db) {
    super(TABLE, db);
  }

  /**
   * Issues and stores a new token.
   *
   * @param db      The database.
   * @param member  The member the token is for.
   * @param purpose What the token is for.
   * @param data    Data kept with the token (new e-mail address, user agent…), or null.
   * @param expiry  How long the token is valid.
   * @return The token, whose {@link #getActualToken()} is known only now.
   */
  public static PersistentToken issuePSToken(Database db, Member member, Purpose purpose, @Nullable String data,
      Duration expiry) throws DatabaseException {
    // 32 random bytes give 43 URL-safe Base64 characters without padding, fit for links and
    // cookies.
    byte[] raw = new byte[32];
    RANDOM.nextBytes(raw);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    Date now = new Date();
    PersistentToken t = new PersistentToken(db);
    // Only the 64-character SHA-256 hex is stored; the token itself cannot be read back from the
    // row.
    t.set("token_hash", hash(token));
    t.set("purpose", purpose.name());
    // The scope comes from the purpose: RESET_PASSWORD gives "reset-password".
    t.set("scope", purpose.scope());
    t.set("data", data);
    t.set("member_id", member);
    t.set("issued_at", now);
    // A one-hour Duration puts the expiry 3,600,000 ms after now.
    t.set("expires", new Date(now.getTime() + expiry.toMillis()));
    t.insertRow(db);
    // Set only after insertRow returns, so a failed insert yields no token.
    t.actualToken = token;
    return t;
  }

  /**
   * @return The stored token for that purpose whose value this is, or null.
   */
  public static @Nullable PersistentToken find(Database db, Purpose purpose, String token) throws DatabaseException {
    // Hashes the same way as issuePSToken. The purpose must match too, so a token issued for one
    // purpose is not found under another. Expiry is not checked here.
    return db.first(TABLE, "SELECT * FROM persistent_token WHERE token_hash = ? AND purpose = ?", hash(token), purpose.name());
  }

  private static String hash(String token) {
    try {
      // Every Java platform must support SHA-256.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** Deletes the token. */
  public void delete(Database db) throws DeleteFailedException {
    deleteRow(db);
  }

  /** @return The token itself, known only right after it was issued. */
  public @Nullable String getActualToken() { return this.actualToken; }

  public String getScope() { return str("scope"); }

  public @Nullable Date getIssuedAt() { return date("issued_at"); }

  public @Nullable Date getExpires() { return date("expires"); }

  public @Nullable String getData() { return str("data"); }

  public @Nullable Client getClient() { return ref(Client.TABLE, "client_id"); }

  public @Nullable Member getMember() { return ref(Member.TABLE, "member_id"); }

  /** @return How long the token is valid from its issue. */
  public long maxAge(TimeUnit unit) {
    Date issued = getIssuedAt();
    Date expires = getExpires();
    // Gives 0 when either date is missing.
    return issued == null || expires == null ? 0 : unit.convert(expires.getTime() - issued.getTime(), TimeUnit.MILLISECONDS);
  }

  /** @return Whether the token has expired. */
  public boolean hasExpired() {
    Date expires = getExpires();
    // A missing expiry counts as expired, and so does the expiry instant itself.
    return expires == null || expires.getTime() <= System.currentTimeMillis();
  }
}

package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * Represents an access token.
 */
public final class AccessToken implements Token, Serializable {

  private static final long serialVersionUID = 20251023;

  // ISO 8601 date-time with an optional zone offset (e.g. -05:00)
  public static final DateTimeFormatter ISO8601_DATETIME =
      DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * The access token
   */
  private final String token;

  /**
   * When the token was issued
   */
  private final OffsetDateTime issuedAt;

  /**
   * When the token expires
   */
  private final OffsetDateTime expires;

  /**
   * The ID of the client it was issued to
   */
  private final String clientId;

  /**
   * The ID of the member it was issued for
   */
  private final long memberId;

  /**
   * The scope of this token
   */
  private final String scope;

  /**
   * Token for the specified client and issued at the specified time.
   *
   * @param token    The token string
   * @param issued   The issued time
   * @param expires  The expiration date/time
   * @param clientId The ID of the client
   * @param memberId The ID of the member it was issued for
   * @param scope    The scope for this access token
   */
  AccessToken(String token, OffsetDateTime issued, OffsetDateTime expires, String clientId, long memberId, String scope) {
    this.token = token;
    this.issuedAt = issued;
    this.expires = expires;
    this.clientId = clientId;
    this.memberId = memberId;
    this.scope = scope;
  }

  @Override
  public String getClientId() {
    return this.clientId;
  }

  @Override
  public long getMemberId() {
    return this.memberId;
  }

  @Override
  public String token() {
    return this.token;
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this.issuedAt;
  }

  @Override
  public long maxAge(TimeUnit unit) {
    // Expires minus issued, computed in epoch milliseconds so the two offsets do not matter; a
    // one-hour token gives 3600000 ms, which is 3600 for TimeUnit.SECONDS.
    long maxAgeMillis = this.expires.toInstant().toEpochMilli() - this.issuedAt.toInstant().toEpochMilli();
    return unit.convert(maxAgeMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public OffsetDateTime expires() {
    return this.expires;
  }

  @Override
  public boolean hasExpired() {
    // An instant equal to now does not yet count as expired, because isBefore is strict.
    return this.expires.isBefore(OffsetDateTime.now());
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    return this.expires.isBefore(time);
  }

  @Override
  public String scope() {
    return this.scope;
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, false);
  }

  /**
   * When masked, only the first four and last four characters show, so a 32-character token prints
   * as 4 + "****" + 4. Tokens of eight characters or fewer are printed as they are.
   */
  public void print(OutputPrinter out, boolean masked) {
    out.startObject("access-token", OutputPrinter.ObjectOption.XML_EMPTY);
    int length = this.token.length();
    String tokenDisplay = masked && length > 8 ?
        this.token.substring(0, 4) + "****" + this.token.substring(length - 4, length) : this.token;
    out.field("token", tokenDisplay);
    out.field("client-id", this.clientId);
    out.field("member-id", Long.toString(this.memberId));
    out.field("scope", scope);
    // Lifetime is the full span from issue to expiry, not the time left.
    out.field("lifetime", Long.toString(this.maxAge(TimeUnit.SECONDS)));
    out.field("issued" , this.issuedAt.format(ISO8601_DATETIME));
    out.field("expires", this.expires.format(ISO8601_DATETIME));
    out.field("expired", Boolean.toString(this.hasExpired()));
    out.endObject();
  }
}

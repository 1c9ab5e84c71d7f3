package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.oauth.Scope;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * An authorization code that is used to support the authorization
 * code exchange flow.
 */
public final class AuthorizationCode implements Token, Serializable {

  private static final long serialVersionUID = 20160405;

  /**
   * Time that the code is valid for, i.e. it can be exchanged for an access token.
   */
  private static final long TEN_MINUTES_IN_MILLIS = 10 * 60 * 1000;

  // ISO 8601 date-time with an optional zone offset (e.g. -05:00)
  private static final DateTimeFormatter ISO8601_DATETIME =
      DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * The actual code
   */
  private final String code;

  /**
   * The ID of the client it was issued to
   */
  private final String clientId;

  /**
   * The scope
   */
  private final String scope;

  /**
   * The URI of the redirection when it was issued
   */
  private final String redirectURI;

  /**
   * The ID of the member it was issued for
   */
  private final long memberId;

  /**
   * When the code was issued
   */
  private final OffsetDateTime issued;

  /**
   * Authorization code constructor
   */
  AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope) {
    this.code       = Objects.requireNonNull(code);
    this.clientId   = Objects.requireNonNull(clientId);
    this.redirectURI= Objects.requireNonNull(redirectURI);
    this.memberId   = memberId;
    // The issue time is always the construction time, and expiry is derived from it.
    this.issued     = OffsetDateTime.now();
    // Scope is not null-checked here. CodeManager passes "" instead of null.
    this.scope      = scope;
  }

  /**
   * @return the code itself.
   */
  public String code() {
    return this.code;
  }

  @Override
  public String token() {
    return this.code;
  }

  @Override
  public String getClientId() {
    return this.clientId;
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this.issued;
  }

  @Override
  public long maxAge(TimeUnit unit) {
    return unit.convert(TEN_MINUTES_IN_MILLIS, TimeUnit.MILLISECONDS);
  }

  @Override
  public String scope() {
    return this.scope;
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  /**
   * @return The redirect URI
   */
  public String getRedirectURI() {
    return this.redirectURI;
  }

  @Override
  public long getMemberId() {
    return this.memberId;
  }

  /**
   * Verify that the client and redirect URI match
   *
   * @param clientId    The client ID to verify against
   * @param redirectURI The redirect URI to verify against
   *
   * @return <code>true</code> if the client ID and redirect URI match this code's client ID and redirect URI
   */
  public boolean match(String clientId, String redirectURI) {
    return this.clientId.equals(clientId) && this.redirectURI.equals(redirectURI);
  }

  @Override
  public boolean hasExpired() {
    // A code at exactly ten minutes old is still valid. Expiry needs a difference strictly greater
    // than 600000 ms.
    return System.currentTimeMillis() - issued.toInstant().toEpochMilli() > TEN_MINUTES_IN_MILLIS;
  }

  /**
   * time is in epoch milliseconds.
   */
  public boolean expiresBefore(long time) {
    return this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).toInstant().isBefore(Instant.ofEpochMilli(time));
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    return this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).isBefore(time);
  }

  @Override
  public OffsetDateTime expires() {
    return this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS);
  }

  @Override
  public String toString() {
    return this.clientId + '/' + this.redirectURI + '/' + this.memberId + '/' + this.issued;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("authorization-code");
    out.field("code", this.code);
    out.field("client-id", this.clientId);
    out.field("member-id", this.memberId);
    out.field("scope", scope);
    out.field("redirect-uri", this.redirectURI);
    out.field("issued" , this.issued.format(ISO8601_DATETIME));
    out.field("expires", this.issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).format(ISO8601_DATETIME));
    out.endObject();
  }

}

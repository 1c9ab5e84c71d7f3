package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.time.Instant;

/**
 * A pending second-factor challenge for one authenticator of a member.
 *
 * <p>It keeps the IDs of the authenticator, not the model object, so that it outlives the
 * database connection of the request that opened it.
 */
public final class Challenge implements UniversallyPrintable {

  private final String id;
  private final long memberId;
  private final Long authenticatorId;
  private final String authenticatorPublicId;
  private final String type;
  private final Instant expires;
  private final ChallengeData data;

  /**
   * Package-private: challenges are made through ChallengeManager.
   */
  Challenge(String id, long memberId, Long authenticatorId, String authenticatorPublicId, String type,
      Instant expires, ChallengeData data) {
    this.id = id;
    this.memberId = memberId;
    this.authenticatorId = authenticatorId;
    this.authenticatorPublicId = authenticatorPublicId;
    this.type = type;
    this.expires = expires;
    this.data = data;
  }

  public String getId() {
    return this.id;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public Long getAuthenticatorId() {
    return this.authenticatorId;
  }

  /**
   * @return the type of the authenticator, such as "sms", "email" or "webauthn"
   */
  public String getType() {
    return this.type;
  }

  public ChallengeData getData() {
    return this.data;
  }

  /**
   * Strictly after, so the challenge is still valid at the exact expiry instant.
   */
  public boolean hasExpired() {
    return Instant.now().isAfter(this.expires);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("challenge");
    out.field("id", this.id);
    out.field("authenticator", this.authenticatorPublicId);
    out.field("type", this.type);
    out.field("expires", ISO8601.DATETIME.format(this.expires.toEpochMilli()));
    // Printed inside the challenge object. Secret data must print nothing that reveals the answer.
    this.data.print(out);
    out.endObject();
  }

}

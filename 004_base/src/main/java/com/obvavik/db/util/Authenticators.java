package com.obvavik.db.util;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Queries for the verified second factors of members.
 */
public final class Authenticators {

  /**
   * The prefix ends in "AND " so each query appends its own condition, and every query keeps
   * verified = TRUE.
   */
  private static final String VERIFIED = "SELECT * FROM authenticator WHERE verified = TRUE AND ";

  private Authenticators() {
  }

  /** @return The verified authenticators of the member, oldest first. */
  public static List<Authenticator> listVerifiedAuthenticatorsForMember(Database db, Long memberId) throws QueryFailedException {
    return db.select(Authenticator.TABLE, VERIFIED + "member_id = ? ORDER BY id", memberId);
  }

  /** @return The verified authenticator of the member with that credential id, or null. */
  public static @Nullable Authenticator getVerifiedAuthenticatorForMemberCredentialId(Database db, Long memberId,
      byte[] credentialId) throws QueryFailedException {
    // ORDER BY id makes first pick the oldest row when the member has a credential id twice.
    return db.first(Authenticator.TABLE, VERIFIED + "member_id = ? AND credential_id = ? ORDER BY id", memberId, credentialId);
  }

  /** @return The verified WebAuthn authenticators with that credential id. */
  public static List<Authenticator> listVerifiedWebauthnAuthenticatorsByCredentialId(Database db, byte[] credentialId)
      throws QueryFailedException {
    // Not limited to one member, so one credential id may match several rows.
    return db.select(Authenticator.TABLE, VERIFIED + "type = 'webauthn' AND credential_id = ? ORDER BY id", credentialId);
  }
}

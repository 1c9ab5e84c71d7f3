/*
 * Answers the WebAuthn library's credential lookups from the member and authenticator tables. A
 * username resolves to a member, the member to its verified authenticators of type "webauthn", and
 * each authenticator's credential ID, transports, public key and signature count become the
 * library's descriptor or registered-credential objects. A user handle is computed from a member
 * ID by WebAuthn.toHandle and turned back by toMemberId, so handles and members map both ways. The
 * lookups catch database and crypto failures, log them and return an empty set or Optional, so to
 * the caller an error looks like an unknown user or credential.
 */
package com.obvavik.base.mfa.webauthn;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.PublicKeyCredentialType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the link between Member and Authenticators to provide the required information
 * for WebAuthn.
 *
 * <p>In the ObvaVik database model, the user handle is derived from the ID
 * of a member.
 *
 *
 * @see WebAuthn
 */
public final class PSCredentialRepository implements CredentialRepository {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSCredentialRepository.class);

  /**
   * Shared by every lookup and supplied once at construction.
   */
  private final Database db;

  public PSCredentialRepository(Database db) {
    this.db = db;
  }

  @Override
  public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
    LOGGER.debug("Invoking: getCredentialIdsForUsername({})", username);
    try {
      Member member = DatabaseQuery.getMemberByUsername(db, username);
      // An unknown username gives an empty set, not an error, so the library simply offers no
      // credentials.
      if (member == null) {
        LOGGER.error("Unable to find member {}", username);
        return Collections.emptySet();
      }

      // Only verified authenticators are listed, and the type filter keeps other verified factors
      // of the member out of the WebAuthn descriptors.
      List<Authenticator> authenticators = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId())
          .stream()
          .filter(a -> a.getType().equals("webauthn"))
          .toList();
      LOGGER.debug("Found {} authenticators for ({})", authenticators.size(), username);

      // Now iterate on the authenticators to extract the descriptors
      Set<PublicKeyCredentialDescriptor> descriptors = new HashSet<>();
      for (Authenticator authenticator : authenticators) {
        ByteArray id = WebAuthn.getCredentialId(authenticator);
        LOGGER.debug("Authenticators ({}) credential ID={}",  authenticator.getPublicId(), id.getBase64Url());
        Set<AuthenticatorTransport> transports = WebAuthn.getTransports(authenticator);

        PublicKeyCredentialDescriptor descriptor = PublicKeyCredentialDescriptor.builder()
            .id(id)
            .type(PublicKeyCredentialType.PUBLIC_KEY)
            .transports(transports)
            .build();
        descriptors.add(descriptor);
      }

      // Empty when the member has no verified WebAuthn authenticator.
      return descriptors;

    } catch (Exception ex) {
      LOGGER.error("Error getting credential descriptors for {}", username, ex);
      return Collections.emptySet();
    }
  }

  @Override
  public Optional<ByteArray> getUserHandleForUsername(String username) {
    LOGGER.debug("Invoking: getUserHandleForUsername({})", username);
    try {
      Member member = DatabaseQuery.getMemberByUsername(db, username);
      if (member != null) {
        // The handle is derived from the member ID rather than read from storage; a crypto failure
        // here lands in the catch below.
        ByteArray handle = WebAuthn.toHandle(member.getId());
        LOGGER.debug("Member '{}' ({}) has handle '{}'", username, member.getId(), handle.getBase64Url());
        return Optional.of(handle);
      } else {
        LOGGER.debug("No found member for username: {}", username);
      }
    } catch (QueryFailedException | UnavailableCryptoException ex) {
      // The result is the same empty Optional as for an unknown username, so callers cannot tell
      // the two apart.
      LOGGER.warn("Failed to get user handle for username: {}", username, ex);
    }
    return Optional.empty();
  }

  /**
   * Reverses getUserHandleForUsername: the handle is decoded to a member ID, and that member's
   * username is returned if the member still exists.
   */
  public Optional<String> getUsernameForUserHandle(ByteArray handle) {
    LOGGER.debug("Invoking: getUsernameForUserHandle({})", handle.getBase64Url());
    try {
      long memberId = WebAuthn.toMemberId(handle);
      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member != null) {
        LOGGER.debug("Handle '{}' is '{}' ({})", handle.getBase64Url(), member.getUsername(), memberId);
        return Optional.of(member.getUsername());
      } else {
        LOGGER.debug("No found member for ID: {}", memberId);
      }
    } catch (QueryFailedException | UnavailableCryptoException ex) {
      LOGGER.warn("Failed to get username for user handle", ex);
    }
    return Optional.empty();
  }

  @Override
  public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray handle) {
    LOGGER.debug("Invoking: lookup({}, {})", credentialId.getBase64Url(), handle.getBase64Url());
    try {
      long memberId = WebAuthn.toMemberId(handle);
      // Both the credential ID and the member from the handle must match, so a credential stored
      // for another member is not returned.
      Authenticator authenticator = Authenticators.getVerifiedAuthenticatorForMemberCredentialId(this.db, memberId, credentialId.getBytes());
      if (authenticator != null) {
        byte[] publicKey = authenticator.getPublicKey();
        assert publicKey != null : "Public key of verified Webauthn should be never be null";
        // The stored signature count is passed to the library, which compares it with the count in
        // the incoming assertion.
        RegisteredCredential registeredCredential = RegisteredCredential.builder()
            .credentialId(credentialId)
            .userHandle(handle)
            .publicKeyCose(new ByteArray(publicKey))
            .signatureCount(authenticator.getSignCount())
            .build();
        LOGGER.debug("Found credentials {} for handle '{}'", credentialId, handle.getBase64Url());
        return Optional.of(registeredCredential);
      } else {
        LOGGER.warn("Unable to find registered credentials");
      }
    } catch (Exception ex) {
      LOGGER.warn("Failed to get lookup registered credentials", ex);
    }
    return Optional.empty();
  }

  @Override
  public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
    LOGGER.debug("Invoking: lookupAll({})", credentialId.getBase64Url());
    try {
      // Searches across all members, so several entries can come back when the same credential ID
      // is stored for more than one member.
      List<Authenticator> authenticators = Authenticators.listVerifiedWebauthnAuthenticatorsByCredentialId(this.db, credentialId.getBytes());
      LOGGER.debug("Found {} authenticators matching credentials '{}'", authenticators.size(), credentialId);

      // Now iterate on the authenticators to generate registered credentials
      Set<RegisteredCredential> credentials = new HashSet<>();
      for (Authenticator authenticator : authenticators) {
        // Each credential carries the handle of its own owning member, not a caller-supplied one.
        ByteArray handle = WebAuthn.toHandle(authenticator.getMemberId());
        byte[] publicKey = authenticator.getPublicKey();
        assert publicKey != null : "Public key of verified Webauthn should be never be null";

        RegisteredCredential registeredCredential = RegisteredCredential.builder()
            .credentialId(credentialId)
            .userHandle(handle)
            .publicKeyCose(new ByteArray(publicKey))
            .signatureCount(authenticator.getSignCount())
            .build();
        credentials.add(registeredCredential);
      }

      // Empty when no verified WebAuthn authenticator has this credential ID.
      return credentials;
    } catch (Exception ex) {
      // Failures are logged only as warnings here and reported as an empty set.
      LOGGER.warn("Failed to get lookup registered credentials", ex);
      return Collections.emptySet();
    }
  }

}

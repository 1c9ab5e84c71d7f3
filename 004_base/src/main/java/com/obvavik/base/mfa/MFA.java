/*
 * Runs the second step of a login over two requests. challenge stores the member ID, and any
 * remember choice, in the session, then opens a challenge: an SMS code through the configured
 * provider, an emailed six-digit code, or a WebAuthn assertion whose options go to the client.
 * checkChallenge reads that member back, finds the challenge named by "challenge" and passes
 * "code" to verify. Both methods use one lockout key per member, so wrong answers also stop
 * challenge from issuing more.
 */
package com.obvavik.base.mfa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obvavik.base.FoundationException;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.base.mfa.sms.SMSProvider;
import com.obvavik.base.mfa.webauthn.InvalidPKCResponseException;
import com.obvavik.base.mfa.webauthn.PSCredentialRepository;
import com.obvavik.base.mfa.webauthn.WebAuthn;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.exception.AssertionFailedException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The second step of a login: a challenge sent through one of the member's authenticators (a code
 * by SMS or email, or a WebAuthn assertion), and the check of the answer, with lockout.
 *
 * <p>The member being challenged is kept in the session attribute "ps-challenge-memberid". The
 * answer comes in the parameters "challenge" (the challenge ID) and "code" (the code, or the
 * WebAuthn credential as JSON).
 */
public final class MFA {

  private static final Logger LOGGER = LoggerFactory.getLogger(MFA.class);

  /**
   * Set by challenge and read by checkChallenge. Without it, checking fails.
   */
  private static final String CHALLENGE_MEMBER_ID = "ps-challenge-memberid";

  /**
   * Set only when the request carries a "remember" parameter.
   */
  private static final String CHALLENGE_REMEMBER = "ps-challenge-remember";

  /**
   * A challenge copies its type from its authenticator, so both switches match on these strings.
   */
  private static final String SMS = "sms";

  private static final String EMAIL = "email";

  private static final String WEBAUTHN = "webauthn";

  /** Minutes a code sent by SMS or email stays valid. */
  private static final int CODE_VALIDITY = 10;

  /** Minutes a WebAuthn challenge stays valid. */
  private static final int WEBAUTHN_VALIDITY = 5;

  private MFA() {
  }

  /**
   * Issues a challenge through the authenticator named by the parameter "authenticator" (its
   * public ID), or else the member's first authenticator, and remembers the member in the session.
   *
   * @param authenticators the verified authenticators of the member
   * @return the challenge, or an error if none could be issued
   */
  public static ChallengeRequest challenge(Database db, Member member, HttpServletRequest req,
      List<Authenticator> authenticators) throws DatabaseException {
    // The member ID is stored before any check, so it is set even when no challenge is issued.
    HttpSession session = req.getSession(true);
    session.setAttribute(CHALLENGE_MEMBER_ID, member.getId());
    String remember = req.getParameter("remember");
    if (remember != null) {
      // Any other value records false, for example "No" gives false.
      session.setAttribute(CHALLENGE_REMEMBER, List.of("true", "yes", "on", "1").contains(remember.toLowerCase()));
    }
    String requested = req.getParameter("authenticator");
    Authenticator authenticator = null;
    for (Authenticator a : authenticators) {
      // With no "authenticator" parameter, the first authenticator is used. An unknown public ID
      // gives an error.
      if (requested == null || requested.equals(a.getPublicId())) {
        authenticator = a;
        break;
      }
    }
    if (authenticator == null) return ChallengeRequest.error();
    // A locked member still has the session member ID, so checkChallenge then answers LOCKED_OUT.
    if (AccountLockout.isAuthenticatorLocked(lockKey(member.getId()))) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Challenge refused for locked member {}", member.getUsername());
      return ChallengeRequest.error();
    }
    try {
      switch (authenticator.getType()) {
        case SMS: {
          SMSProvider provider = SMSProvider.fromSettings();
          // Without SMS settings there is no provider, and the request fails.
          return provider != null ? provider.sendCode(authenticator) : ChallengeRequest.error();
        }
        case EMAIL: {
          if (Emails.areDisabled()) return ChallengeRequest.error();
          // Six random digits, valid for ten minutes, emailed to the decrypted address of the
          // authenticator.
          VerificationCode code = VerificationCode.newCode(6, VerificationCode.CodeType.DIGITS_ONLY);
          Challenge challenge = ChallengeManager.singleton().newChallenge(authenticator, CODE_VALIDITY, code);
          Emails.sendVerificationCodeEmail(db, null, member, ConfidentialData.getData(authenticator), code, false);
          return ChallengeRequest.sent(challenge);
        }
        case WEBAUTHN: {
          // The assertion request is kept as the challenge data. It is printed to the client and
          // reused by verify.
          AssertionRequest assertion = relyingParty(db)
              .startAssertion(StartAssertionOptions.builder().username(member.getUsername()).build());
          return ChallengeRequest.sent(ChallengeManager.singleton()
              .newChallenge(authenticator, WEBAUTHN_VALIDITY, new WebAuthnAssertion(assertion)));
        }
        default:
          LOGGER.warn("Unsupported authenticator type {}", authenticator.getType());
          return ChallengeRequest.error();
      }
    } catch (FoundationException ex) {
      LOGGER.error("Unable to issue challenge: {}", ex.getMessage(), ex);
      SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Unable to issue challenge to {}: {}", member.getUsername(), ex.getMessage());
      return ChallengeRequest.error();
    }
  }

  /**
   * Checks the answer to the challenge of the member kept in the session. Each wrong answer
   * counts towards the lockout of the member's authenticators.
   */
  public static ChallengeResult checkChallenge(HttpServletRequest req, Database db) {
    // No session is created here, so a request without the one from challenge fails.
    HttpSession session = req.getSession(false);
    Long memberId = session != null ? (Long) session.getAttribute(CHALLENGE_MEMBER_ID) : null;
    if (memberId == null) return ChallengeResult.FAILURE;
    String lockKey = lockKey(memberId);
    // A locked member is refused before the lookup, so further attempts are neither verified nor
    // counted.
    if (AccountLockout.isAuthenticatorLocked(lockKey)) return ChallengeResult.LOCKED_OUT;
    ChallengeManager manager = ChallengeManager.singleton();
    // Missing or expired IDs give null, which counts as a wrong answer.
    Challenge challenge = manager.get(req.getParameter("challenge"));
    String code = req.getParameter("code");
    ChallengeResult result;
    // The challenge must belong to the session's member. Unboxing memberId compares the IDs by
    // value.
    if (challenge == null || challenge.getMemberId() != memberId || code == null) {
      result = ChallengeResult.FAILURE;
    } else {
      result = verify(db, challenge, code);
    }
    // Closing the challenge stops the code from being reused.
    if (result == ChallengeResult.SUCCESS) {
      manager.remove(challenge.getId());
      AccountLockout.unlockAuthenticator(lockKey);
    } else if (result == ChallengeResult.FAILURE) {
      AccountLockout.badAuthenticator(lockKey);
      // The failure that reaches the lockout also closes the challenge and returns LOCKED_OUT.
      if (AccountLockout.isAuthenticatorLocked(lockKey)) {
        if (challenge != null) manager.remove(challenge.getId());
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Second factor locked for member {}", memberId);
        return ChallengeResult.LOCKED_OUT;
      }
    }
    return result;
  }

  /**
   * @return whether the member asked to be remembered when the challenge was issued
   */
  public static boolean hasRememberMe(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    // A missing attribute gives false.
    return session != null && Boolean.TRUE.equals(session.getAttribute(CHALLENGE_REMEMBER));
  }

  private static ChallengeResult verify(Database db, Challenge challenge, String code) {
    try {
      Authenticator authenticator = null;
      // The challenge keeps only IDs, so the authenticator is reloaded. One that is no longer
      // verified gives ERROR.
      for (Authenticator a : Authenticators.listVerifiedAuthenticatorsForMember(db, challenge.getMemberId())) {
        if (a.getId().equals(challenge.getAuthenticatorId())) authenticator = a;
      }
      if (authenticator == null) return ChallengeResult.ERROR;
      switch (challenge.getType()) {
        case SMS: {
          SMSProvider provider = SMSProvider.fromSettings();
          return provider != null ? provider.verifyChallenge(authenticator, challenge.getId(), code) : ChallengeResult.ERROR;
        }
        case EMAIL: {
          // The comparison takes constant time. The answer is trimmed, so " 123456 " matches
          // "123456".
          boolean ok = challenge.getData() instanceof VerificationCode expected
              && MessageDigest.isEqual(expected.code().getBytes(StandardCharsets.UTF_8), code.trim().getBytes(StandardCharsets.UTF_8));
          return ok ? ChallengeResult.SUCCESS : ChallengeResult.FAILURE;
        }
        case WEBAUTHN: {
          // Here code holds the credential JSON, which is checked against the request stored at
          // issue.
          if (!(challenge.getData() instanceof WebAuthnAssertion assertion)) return ChallengeResult.ERROR;
          boolean ok = relyingParty(db).finishAssertion(FinishAssertionOptions.builder()
              .request(assertion.request).response(WebAuthn.parseAssertionResponseJson(code)).build()).isSuccess();
          return ok ? ChallengeResult.SUCCESS : ChallengeResult.FAILURE;
        }
        default:
          return ChallengeResult.ERROR;
      }
    } catch (InvalidPKCResponseException | AssertionFailedException ex) {
      LOGGER.info("Invalid WebAuthn assertion: {}", ex.getMessage());
      return ChallengeResult.FAILURE;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load authenticators", ex);
      return ChallengeResult.ERROR;
    }
  }

  /**
   * A relying party is built on each call and reads credentials through the given database.
   */
  private static RelyingParty relyingParty(Database db) {
    return RelyingParty.builder()
        .identity(WebAuthn.getRelyingPartyIdentity())
        .credentialRepository(new PSCredentialRepository(db))
        .origins(WebAuthn.getOrigins())
        .build();
  }

  /**
   * One key covers all of a member's authenticators: member 42 gives "mfa-42".
   */
  private static String lockKey(Long memberId) {
    return "mfa-" + memberId;
  }

  /**
   * The WebAuthn assertion request: the client needs its options to sign the challenge.
   */
  private static final class WebAuthnAssertion implements ChallengeData {

    private final AssertionRequest request;

    WebAuthnAssertion(AssertionRequest request) {
      this.request = request;
    }

    @Override
    public boolean isSecret() {
      // Not secret, because the client needs these options to sign.
      return false;
    }

    @Override
    public void print(OutputPrinter out) {
      out.startObject("webauthn");
      // If the options cannot be written as JSON, the error is logged and the object is still
      // closed.
      try {
        out.field("options", this.request.toCredentialsGetJson());
      } catch (JsonProcessingException ex) {
        LOGGER.error("Unable to write WebAuthn options", ex);
      }
      out.endObject();
    }
  }

}

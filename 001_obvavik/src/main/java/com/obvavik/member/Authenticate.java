/*
 * Handles sign-in, sign-out, OAuth code issue and MFA challenge completion in one servlet,
 * choosing a handler from the action parameter. process opens a database transaction, sets CORS
 * headers for accepted origins, calls the handler, writes the returned AuthResponse as a JSON or
 * XML object, then commits and logs the access. A password login can stop at a CHALLENGE status,
 * and a later challenge action finds the member through a session attribute and finishes the
 * login. A code action exchanges an id_token for an auth code, which a later login with auth_code
 * redeems for the same registered client.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.util.Authenticators;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.MDC;

/**
 * Provide basic methods for authentication.
 *
 * <ul>
 *   <li>{@code POST action=login} to log in a user, requires username and password parameters,
 *       or a token.</li>
 *   <li>{@code GET action=logout} to log out a user.</li>
 *   <li>{@code GET action=code} to get an auth code.</li>
 * </ul>
 */
@Output(types={ OutputType.JSON, OutputType.XML })
@PublicAPI
public final class Authenticate extends HttpServlet {

  private static final long serialVersionUID = 20251208L;

  // Names this service in access logs and is also the name of the root object that every
  // AuthResponse writes.
  private static final String SERVICE_ID = "authenticate";

  /**
   * Enum class used to define the status response for the authentication request.
   */
  private enum AuthStatus {

    /**
     * The member has been logged out
     */
    LOGOUT,

    /**
     * The authentication request failed.
     */
    FAILED,

    /**
     * The account has been locked because of repeated failed attempts
     */
    LOCKED,

    /**
     * The account member has pending activation
     */
    ACTIVATION_REQUIRED,

    /**
     * The account has been disabled
     */
    MEMBER_DISABLED,

    /**
     * The request was successful, and the member is logged in
     */
    SUCCESS,

    /**
     * An OAuth code has been issued
     */
    AUTH_CODE,

    /**
     * The account is external-only
     */
    EXTERNAL_ONLY,

    /**
     * Challenge sent successfully
     */
    CHALLENGE;

    /** The ID used for this status response in XML. */
    public String id() {
      // Lower-cases the constant name, so ACTIVATION_REQUIRED is sent as activation_required.
      return name().toLowerCase();
    }
  }

  // get is treated like post
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    // GET goes through process like POST. process rejects GET with 405 only for password and
    // id_token logins, so logout, code, challenge and auth_code logins still work over GET.
    process(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  // Handler outcomes such as FAILED or LOCKED are normal status bodies followed by a commit. Error
  // responses come only from an unknown action, a non-POST password or token login, or a thrown
  // exception.
  public void process(HttpServletRequest req, HttpServletResponse res) {
    long start = System.currentTimeMillis();
    WebRequest wr = new WebRequest(req, res);

    String action = wr.getParameter("action");

    Database db = wr.getDatabase();
    // With no database the method returns before any response or access log is written, and the
    // finally block below is never entered.
    if (db == null)
      return;
    Transaction tr = new Transaction(db);

    try {
      // If begin throws, the first catch sends 500 without calling abort.
      tr.begin();
      String origin = req.getHeader("Origin");
      // The origin is echoed back only when CORS accepts it for this database. Allowing
      // credentials lets a browser on that origin send and receive cookies with the request.
      if (origin != null && CORS.isAcceptableOrigin(origin, db)) {
        res.setHeader("Access-Control-Allow-Origin", HttpRequests.toSafeHeader(origin));
        res.setHeader("Access-Control-Allow-Credentials", "true");
      }

      AuthResponse response;
      if ("logout".equals(action)) {
        response = logout(db, wr);
      } else if ("code".equals(action)) {
        response = getAuthCode(db, wr);
      } else if ("challenge".equals(action)) {
        response = checkChallengeResponse(db, wr);
      } else if ("login".equals(action)) {
        // The auth_code parameter is checked before the method test, so a code login is accepted
        // over GET as well as POST.
        String code = wr.getParameter("auth_code");
        if (code != null) {
          response = loginWithCode(db, wr);
        } else if (!"POST".equals(req.getMethod())) {
          wr.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Only POST allowed");
          tr.abort();
          return;
        } else {
          // On a POST, an id_token takes precedence over the username and password parameters.
          String token = wr.getParameter("id_token");
          if (token != null) {
            response = loginWithToken(db, wr);
          } else {
            response = loginWithPassword(db, wr);
          }
        }
      } else {
        // A missing or unrecognised action gets 400. The transaction is aborted and the access
        // logged here because the normal path below is skipped.
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid action");
        tr.abort();
        WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
        return;
      }

      UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
      // The transaction commits only after the response object has been written and flushed.
      response.write(out);
      tr.commit();

      // Log
      if (!"logout".equals(action))
        WebUtilities.logAccess(req, HttpServletResponse.SC_OK, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);

    } catch (StartTransactionException ex) {
      wr.sendError(500, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
    } catch (Exception ex) {
      // Any other exception undoes the transaction's changes before the 500 is sent.
      tr.abort();
      wr.sendError(500, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
    } finally {
      // Runs for every request that obtained a database. It closes the database and removes the
      // user entry from the thread's MDC, so a later request handled on the same thread does not
      // log under this member.
      db.close();
      db = null;
      MDC.remove(SecurityLog.USER);
    }

  }

  // Ends the session through SecurityUtils and reports LOGOUT unless that call throws.
  private AuthResponse logout(Database db, WebRequest wr) throws DatabaseException {
    SecurityUtils.logout(db, wr.request(), wr.response());
    return new AuthResponse(AuthStatus.LOGOUT);
  }

  // Issues an OAuth authorization code for the member identified by id_token. The code is bound to
  // the client id, the client's registered redirect URI and the requested scopes as narrowed by
  // the client. Without an id_token, with an unknown client, or with an unidentified member, the
  // status is FAILED and no code is returned.
  private AuthResponse getAuthCode(Database db, WebRequest wr) throws DatabaseException, OAuthException {
    String token = wr.getParameter("id_token");

    if (token != null) {
      String clientId = wr.getParameter("client_id", "");
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      if (client == null) {
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in with unregistered client");
        return new AuthResponse(AuthStatus.FAILED);
      }
      // A client with no registered redirect URI gets an empty string, which is the same value
      // loginWithCode later derives and compares against.
      String redirectUri = Objects.toString(client.getRedirectURI(), "");

      Member mem = SecurityUtils.identifyMember(db, token, SecurityUtils.getRemoteIP(wr.request()));
      if (mem == null) {
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in unknown member");
        return new AuthResponse(AuthStatus.FAILED);
      }
      // Issue an auth code for the client
      String scope = client.filterScopes(wr.getParameter("scope", ""));
      // The code goes back in the body's code field, for the caller to send later as auth_code.
      String authCode = CodeManager.singleton().issue(clientId, redirectUri, mem.getId(), scope);
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION,"Issued auth code for client {} to member {}", clientId, mem.getUsername());
      return new AuthResponse(AuthStatus.AUTH_CODE, authCode);
    } else {
      return new AuthResponse(AuthStatus.FAILED);
    }
  }

  // Signs in the member named by a verified id_token, checked against the caller's IP. This path
  // runs no activation, disabled-state, Origin/Referer or MFA check before login.
  private AuthResponse loginWithToken(Database db, WebRequest wr) {
    String token = wr.getParameter("id_token");
    Member mem = SecurityUtils.identifyMember(db, token, SecurityUtils.getRemoteIP(wr.request()));
    if (mem == null) {
      return new AuthResponse(AuthStatus.FAILED);
    } else {
      // Log-in and create session
      SecurityUtils.login(db, mem.getUsername(), wr.request(), true);
      return new AuthResponse(AuthStatus.SUCCESS);
    }
  }

  // Completes the code flow started by the code action. The client id must name a registered
  // client, and the code must match that client and its redirect URI and must not have expired.
  private AuthResponse loginWithCode(Database db, WebRequest wr) throws DatabaseException {
    String code = wr.getParameter("auth_code");
    // Need to identify the client so we can get the redirect URI associated with it
    String clientId = wr.getParameter("client_id", "");
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,"Attempting to sign in with unregistered client");
      return new AuthResponse(AuthStatus.FAILED);
    }
    String redirectUri = Objects.toString(client.getRedirectURI(), "");

    AuthorizationCode authorizationCode = CodeManager.singleton()
        .consumeIfMatch(code, clientId, redirectUri);
    // A null result means no code matched the given code, client id and redirect URI.
    if (authorizationCode == null || authorizationCode.hasExpired()) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,"Supplied auth code has expired or is invalid");
      return new AuthResponse(AuthStatus.FAILED);
    }
    long memberId = authorizationCode.getMemberId();
    Member mem = DatabaseQuery.getMemberById(db, memberId);
    if (mem == null) {
      return new AuthResponse(AuthStatus.FAILED);
    }
    // Sets up the member for security logging before the policy check, so the warning below is
    // logged with this member.
    SecurityLog.setupUser(mem);

    String email = mem.getEmail();
    IdentityConfig config = SecurityUtils.getIdentityConfig();
    // The identity configuration decides, from the member's stored email, whether this member may
    // sign in through an identity provider.
    if (!config.allowsIDTokenForEmail(email)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,"Attempting to sign in internal user with an identity provider");
      return new AuthResponse(AuthStatus.FAILED);
    }
    // Log-in and create session
    SecurityUtils.login(db, mem.getUsername(), wr.request(), true);
    return new AuthResponse(AuthStatus.SUCCESS);
  }

  // Checks run in this order: password policy for the typed username, the password itself,
  // password policy for the stored email, activation, disabled state, the Origin/Referer, then
  // MFA. The first failing check decides the status, and no session is created. Only when all pass
  // is the member logged in and, if remember is true, given a remember-me cookie.
  private AuthResponse loginWithPassword(Database db, WebRequest wr) throws DatabaseException {
    IdentityConfig config = SecurityUtils.getIdentityConfig();
    // The typed username is tested against the email-based policy before the password, so a name
    // the policy rejects gets EXTERNAL_ONLY without any password check.
    if (!config.allowsPasswordForEmail(wr.getParameter("login-username"))) {
      return new AuthResponse(AuthStatus.EXTERNAL_ONLY);
    }

    String[] credentials = {wr.getParameter("login-username"), wr.getParameter("login-password")};
    try {
      // The remote IP is passed along with the credentials. A locked account throws
      // LockedAccountException, which is reported as LOCKED rather than FAILED.
      boolean valid = SecurityUtils.checkPassword(db, credentials, SecurityUtils.getRemoteIP(wr.request()));
      if (!valid) {
        return new AuthResponse(AuthStatus.FAILED);
      }
    } catch (LockedAccountException ex) {
      return new AuthResponse(AuthStatus.LOCKED);
    }
    // A valid password implies that the username resolves to a member, which the assert records.
    Member member = DatabaseQuery.getMemberByUsername(db, credentials[0]);
    assert member != null;
    SecurityLog.setupUser(member);

    // Checked again with the stored email, which may differ from the typed username.
    if (!config.allowsPasswordForEmail(member.getEmail())) {
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION,"Attempting to sign in member that does not allow password login");
      return new AuthResponse(AuthStatus.EXTERNAL_ONLY);
    }

    // Abort if the member has not been activated
    if (!MemberRule.isMemberActivated(member)) {
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION,"Attempting to sign in member requiring activation");
      // ACTIVATION_REQUIRED and MEMBER_DISABLED carry the member, so the response can include its
      // email as a hint.
      return new AuthResponse(AuthStatus.ACTIVATION_REQUIRED, member);
    }

    // Abort if the member has been disabled
    if (MemberRule.isMemberDisabled(member)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,"Attempting to sign in disabled member");
      return new AuthResponse(AuthStatus.MEMBER_DISABLED, member);
    }

    // Check the referer
    if (!CSRF.validateOriginReferer(wr.request(), db)) {
      // This Origin/Referer check runs only after the password and account state have passed, and
      // a mismatch is reported as plain FAILED.
      return new AuthResponse(AuthStatus.FAILED);
    }

    // Challenge?
    boolean mfaEnabled = !GlobalSettings.getBoolean("mfaDisable", false);
    if (mfaEnabled) {
      List<Authenticator> authenticators = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId());
      // Members with no verified authenticators skip MFA and are logged in directly.
      if (!authenticators.isEmpty()) {
        ChallengeRequest challenge = MFA.challenge(db, member, wr.request(), authenticators);
        if (challenge.isSuccessful()) {
          // No session login happens yet. The client sends action=challenge to finish, and the
          // response lists the member's authenticators with the challenge.
          return new AuthResponse(AuthStatus.CHALLENGE, authenticators, challenge.getChallenge());
        } else {
          return new AuthResponse(AuthStatus.FAILED);
        }
      }
    }

    // Log-in and create session
    SecurityUtils.login(db, credentials[0], wr.request(), true);

    // check remember me
    if (wr.getBooleanParameter("remember", false)) {
      // The remember-me cookie is set only after the session login and only when the remember
      // parameter is true; a missing parameter counts as false.
      SecurityUtils.setRememberMeCookie(db, wr.request(), wr.response(), member);
    }

    return new AuthResponse(AuthStatus.SUCCESS);
  }

  // Finishes an MFA login or sends a fresh challenge. The member comes from the
  // ps-challenge-memberid session attribute, not from a request parameter. If that attribute is
  // absent or names no member, the result is FAILED.
  private AuthResponse checkChallengeResponse(Database db, WebRequest wr) throws DatabaseException {
    // getSession() creates a session when none exists; in that case the attribute is null and the
    // request fails below.
    Long memberId = (Long) wr.request().getSession().getAttribute("ps-challenge-memberid");
    if (memberId == null) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,"Not a challenge session, cannot identify member");
      return new AuthResponse(AuthStatus.FAILED);
    }
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION,"Attempting to sign in with invalid member ID");
      return new AuthResponse(AuthStatus.FAILED);
    }
    SecurityLog.setupUser(member);

    // Requesting a new challenge?
    String requestedAuthenticator = wr.getParameter("authenticator");
    String challengeId = wr.getParameter("challenge", "");
    // An authenticator parameter with an empty or absent challenge id asks for a new challenge.
    // Only the parameter's presence matters here, since every verified authenticator is passed to
    // MFA.challenge.
    if (requestedAuthenticator != null && challengeId.isEmpty()) {
      List<Authenticator> authenticators = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId());
      ChallengeRequest challenge = MFA.challenge(db, member, wr.request(), authenticators);
      if (challenge.isSuccessful()) {
        return new AuthResponse(AuthStatus.CHALLENGE, authenticators, challenge.getChallenge());
      } else {
        return new AuthResponse(AuthStatus.FAILED);
      }
    }

    // LOCKED_OUT maps to LOCKED, and every result other than SUCCESS maps to FAILED.
    ChallengeResult result = MFA.checkChallenge(wr.request(),db);
    if (result == ChallengeResult.LOCKED_OUT) {
      return new AuthResponse(AuthStatus.LOCKED);
    } else if (result != ChallengeResult.SUCCESS) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    // Check the referer
    if (!CSRF.validateOriginReferer(wr.request(), db)) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    // The remember choice comes from MFA rather than a request parameter. It is read before login
    // and applied as a cookie after it.
    boolean remember = MFA.hasRememberMe(wr.request());

    SecurityUtils.login(db, member.getUsername(), wr.request(), true);

    if (remember) {
      SecurityUtils.setRememberMeCookie(db, wr.request(), wr.response(), member);
    }

    return new AuthResponse(AuthStatus.SUCCESS);
  }

  /**
   * Different types of response we can communicate back. We differentiate to allow for specific JS handling.
   */
  private static final class AuthResponse {

    final AuthStatus status;
    /**
     * Set only for ACTIVATION_REQUIRED and MEMBER_DISABLED responses; write uses it only to add
     * the email hint.
     */
    final @Nullable Member activationMember;
    final @Nullable String authCode;
    /**
     * Set together with challenge for CHALLENGE responses, and written out as the authenticators
     * collection.
     */
    final @Nullable List<Authenticator> authenticators;
    final @Nullable Challenge challenge;

    public AuthResponse(AuthStatus status) {
      this(status, null, null, null, null);
    }

    public AuthResponse(AuthStatus status, Member member) {
      this(status, null, member, null, null);
    }

    public AuthResponse(AuthStatus status, String code) {
      this(status, code, null, null, null);
    }

    public AuthResponse(AuthStatus status,
        List<Authenticator> authenticators, @Nullable Challenge challenge) {
      this(status, null, null, authenticators, challenge);
    }

    /**
     * The public constructors leave unused parts null, so write emits only the fields that a given
     * status needs.
     */
    private AuthResponse(AuthStatus status,
        @Nullable String code,
        @Nullable Member member,
        @Nullable List<Authenticator> authenticators, @Nullable Challenge challenge) {
      this.status = status;
      this.authCode = code;
      this.activationMember = member;
      this.authenticators = authenticators;
      this.challenge = challenge;
    }

    /**
     * Writes one object named after SERVICE_ID. It always includes status, then email, code,
     * challenge and authenticators only when present, then a portal object when the identity
     * configuration has a portal href. For example, a SUCCESS response with a configured portal
     * holds only status and portal.
     */
    void write(UniversalPrinter out) {

      out.startObject(SERVICE_ID);
      out.field("status", this.status.id());

      // Hint: the email of the member
      if (activationMember != null && MemberRule.hasEmail(activationMember)) {
        out.field("email", activationMember.getEmail());
      }

      // Write out information for CORS-based logins
      if (this.authCode != null) {
        out.field("code", this.authCode);
      }
      if (this.challenge != null){
        this.challenge.print(out);
      }
      if (this.authenticators != null) {
        out.startCollection("authenticators");
        for (Authenticator authenticator : this.authenticators) {
          out.writeAuthenticator(authenticator);
        }
        out.endCollection();
      }

      IdentityConfig config = SecurityUtils.getIdentityConfig();
      String href = config.getPortalHref();
      String title = config.getPortalTitle();
      if (href != null) {
        out.startObject("portal");
        out.field("href", href);
        if (title != null) {
          out.field("title", title);
        }
        out.endObject();
      }

      out.endObject();

      // Flushed here, before process commits the transaction.
      out.flush();
    }
  }

}

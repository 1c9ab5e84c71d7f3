package com.obvavik.base.security;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.jwt.IDTokenValidator;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;
import com.obvavik.db.oauth.PersistentToken;

import io.jsonwebtoken.Claims;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session login and logout, password checks with lockout, remember-me cookies, identity
 * providers, user details and the malware scanner.
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Session attribute holding the ID of the logged-in member. */
  private static final String SESSION_MEMBER_ID = "ps-memberid";

  /** Session (and request) attribute holding the username of the logged-in member. */
  private static final String USERNAME = "ps-username";

  /** Session attribute set when the member asked to see archived groups. */
  private static final String SESSION_ARCHIVED_GROUPS = "ps-archived-groups";

  /** Name of the remember-me cookie. */
  private static final String REMEMBER_ME_COOKIE = "ps-remember";

  /**
   * The member and the token identified by a remember-me cookie; the caller deletes the token
   * once used (a new one has already been put in the cookie).
   */
  public static final class RememberMe {
    public final Member member;
    public final PersistentToken token;

    RememberMe(Member member, PersistentToken token) {
      this.member = member;
      this.token = token;
    }
  }

  private SecurityUtils() {
  }

  /**
   * @return the identity providers and login rules, read from the current settings
   */
  public static IdentityConfig getIdentityConfig() {
    return new IdentityConfig();
  }

  public static @Nullable Long getSessionMemberId(HttpSession session) {
    // login stores member.getId() here, so the attribute is a Long. Null when no member is logged
    // in.
    return (Long) session.getAttribute(SESSION_MEMBER_ID);
  }

  /**
   * @return whether the member asked to include archived groups in this session
   */
  public static boolean getArchivedGroups(HttpSession session) {
    return Boolean.TRUE.equals(session.getAttribute(SESSION_ARCHIVED_GROUPS));
  }

  /**
   * @return the username of the member logged in for this request, if any
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    // A request attribute takes precedence over the session. getSession(false) never creates a
    // session just to read the username.
    Object username = req.getAttribute(USERNAME);
    HttpSession session = req.getSession(false);
    if (username == null && session != null) username = session.getAttribute(USERNAME);
    return (String) username;
  }

  /**
   * The direct peer of the connection. Behind a proxy this is the proxy's address.
   */
  public static String getRemoteIP(HttpServletRequest req) {
    return req.getRemoteAddr();
  }

  /**
   * Logs the member in the session, changing the session ID.
   *
   * @see #login(Database, String, HttpServletRequest, boolean)
   */
  public static void login(Database db, String username, HttpServletRequest req) {
    login(db, username, req, false);
  }

  /**
   * Logs the member in the session.
   *
   * @param db         the database
   * @param username   the username of a member whose credentials were checked
   * @param req        the request
   * @param newSession <code>true</code> to discard the current session and its attributes;
   *                   <code>false</code> to keep it under a new session ID
   */
  public static void login(Database db, String username, HttpServletRequest req, boolean newSession) {
    Member member;
    try {
      member = DatabaseQuery.getMemberByUsername(db, username);
    } catch (QueryFailedException ex) {
      throw new UnforeseenException(ex);
    }
    // Callers must have checked the credentials first. An unknown username is an error here, not a
    // failed login.
    if (member == null) throw new IllegalArgumentException("No member with username " + username);
    HttpSession session = req.getSession(false);
    // Discarding the session also drops every attribute set before login.
    if (session != null && newSession) {
      session.invalidate();
      session = null;
    }
    if (session == null) {
      session = req.getSession(true);
    } else {
      // A new ID after login means a session ID known before login no longer reaches the logged-in
      // session.
      req.changeSessionId();
    }
    // Set after the ID change so that they belong to the session under its new ID.
    session.setAttribute(SESSION_MEMBER_ID, member.getId());
    session.setAttribute(USERNAME, member.getUsername());
    SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Member {} logged in from {}", member.getUsername(), getRemoteIP(req));
  }

  /**
   * Ends the session, and removes the remember-me cookie and its token.
   */
  public static void logout(Database db, HttpServletRequest req, @Nullable HttpServletResponse res) throws DatabaseException {
    String cookie = Cookies.getCookieValue(req, REMEMBER_ME_COOKIE);
    if (cookie != null) {
      PersistentToken token = PersistentToken.find(db, PersistentToken.Purpose.REMEMBER_ME, cookie);
      // The token is deleted even without a response. The cookie can only be removed when there is
      // one.
      if (token != null) token.delete(db);
      if (res != null) Cookies.removeCookie(res, REMEMBER_ME_COOKIE);
    }
    HttpSession session = req.getSession(false);
    if (session != null) {
      // Read before invalidate(), since reading attributes from an invalidated session throws
      // IllegalStateException.
      Object username = session.getAttribute(USERNAME);
      session.invalidate();
      if (username != null) SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Member {} logged out", username);
    }
  }

  /**
   * Checks a username and password, counting failures towards the account lockout.
   *
   * @param credentials the username and the password
   * @param remoteIP    where the attempt comes from, for the log
   * @return whether the password is the member's
   * @throws LockedAccountException if the account is locked
   * @throws QueryFailedException   if the member could not be loaded
   */
  public static boolean checkPassword(Database db, @Nullable String[] credentials, String remoteIP)
      throws LockedAccountException, QueryFailedException {
    // Missing entries count as null. An empty username is refused without touching the lockout
    // counters.
    String username = credentials.length > 0 ? credentials[0] : null;
    String password = credentials.length > 1 ? credentials[1] : null;
    if (username == null || username.isEmpty() || password == null) return false;
    // A locked account is rejected before the member is loaded or any hash computed, and the
    // attempt is not counted again.
    if (AccountLockout.isLoginLocked(username)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Login attempt on locked account {} from {}", username, remoteIP);
      throw new LockedAccountException(username);
    }
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    String stored = member != null ? member.getPassword() : null;
    boolean valid = false;
    // The code is the text before the first '$' and must not be empty. For example "p1$salt$hash"
    // gives code "p1".
    if (stored != null && stored.indexOf('$') > 0) {
      try {
        String code = stored.substring(0, stored.indexOf('$'));
        // Codes starting with "p" name presets. Any other code goes to getInstance.
        PasswordFormat format = code.startsWith("p") ? ArgonPassword.getPreset(code) : ArgonPassword.getInstance(code);
        valid = format.check(password, stored);
      } catch (PasswordFormatException | IllegalArgumentException ex) {
        LOGGER.error("Invalid stored password for member {}: {}", username, ex.getMessage());
      }
    }
    if (valid) {
      // A success resets the failure count.
      AccountLockout.unlockLogin(username);
      return true;
    }
    // Unknown usernames take the same path as wrong passwords, and are counted under the entered
    // name.
    AccountLockout.badLogin(username);
    LOGGER.info("Failed login for {} from {}", username, remoteIP);
    // The failure that reaches the lockout limit throws instead of returning false.
    if (AccountLockout.isLoginLocked(username)) throw new LockedAccountException(username);
    return false;
  }

  /**
   * Validates an ID token from an identity provider and finds the active member with its email.
   *
   * @return the member, or <code>null</code> if the token is invalid or no active member matches
   */
  public static @Nullable Member identifyMember(Database db, String idToken, String remoteIP) {
    Claims claims = new IDTokenValidator().validate(idToken);
    if (claims == null) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Invalid ID token from {}", remoteIP);
      return null;
    }
    // Members are matched by the email claim only. With no email claim there is no member.
    String email = claims.get("email", String.class);
    try {
      Member member = email != null ? DatabaseQuery.getMemberByEmail(db, email) : null;
      // Members who are not activated or are disabled are refused the same way as unknown ones.
      if (member == null || !MemberRule.isMemberActivated(member) || MemberRule.isMemberDisabled(member)) {
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "No active member for ID token from {}", remoteIP);
        return null;
      }
      return member;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to identify member from ID token", ex);
      return null;
    }
  }

  /**
   * Issues a remember-me token for the member and puts it in a cookie.
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res, Member member)
      throws DatabaseException {
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.REMEMBER_ME, null,
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.REMEMBER_ME));
    Cookies.setCookie(res, REMEMBER_ME_COOKIE, token.getActualToken());
  }

  /**
   * Checks the remember-me cookie. A valid token is replaced by a new one in the cookie, and
   * returned so that the caller deletes it after logging the member in.
   *
   * @return the member and the used token, or <code>null</code> if there is no valid cookie
   */
  public static @Nullable RememberMe checkRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res)
      throws DatabaseException {
    String cookie = Cookies.getCookieValue(req, REMEMBER_ME_COOKIE);
    if (cookie == null || cookie.isEmpty()) return null;
    PersistentToken token = PersistentToken.find(db, PersistentToken.Purpose.REMEMBER_ME, cookie);
    // The member is looked up only for a token that has not expired.
    Member member = token != null && !token.hasExpired() ? token.getMember() : null;
    if (token == null || member == null || !MemberRule.isMemberActivated(member) || MemberRule.isMemberDisabled(member)) {
      // An invalid cookie is removed so the browser stops sending it.
      Cookies.removeCookie(res, REMEMBER_ME_COOKIE);
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Invalid remember-me cookie from {}", getRemoteIP(req));
      return null;
    }
    // Each cookie value is used once: a fresh token goes into the cookie now, and the old one
    // stays valid until the caller deletes it.
    setRememberMeCookie(db, req, res, member);
    return new RememberMe(member, token);
  }

  /**
   * Asks the client to authenticate (HTTP Basic).
   */
  public static void resource(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // The charset parameter asks the client to send the credentials as UTF-8.
    res.setHeader("WWW-Authenticate", "Basic realm=\"ObvaVik\", charset=\"UTF-8\"");
    res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
  }

  /**
   * @return the details of an anonymous user: member of no group
   */
  public static UserDetails getDefaultUserDetails() {
    return new UserDetails.Builder().build();
  }

  /**
   * Builds the member's flags for each group they belong to: "g" guest, "r" reviewer, "rc"
   * contributor, "rce" manager and "rcea" approver; pending or deleted memberships are left out.
   *
   * @param archivedGroups whether to include the "archive-" groups
   */
  public static UserDetails getUserDetails(Database db, Long memberId, boolean archivedGroups) {
    UserDetails.Builder details = new UserDetails.Builder();
    Member member;
    try {
      member = DatabaseQuery.getMemberById(db, memberId);
    } catch (QueryFailedException ex) {
      throw new UnforeseenException(ex);
    }
    // An unknown member ID gives the same details as an anonymous user.
    if (member == null) return details.build();
    // A null filter gives all the memberships of the member
    for (MemberForGroup mfg : member.getGroupsForMemberCol(null)) {
      String name = mfg.getGroup().getName();
      // The prefix check is case-sensitive.
      if (!archivedGroups && name.startsWith("archive-")) continue;
      if (MemberForGroupRule.isDeletedMember(mfg) || MemberForGroupRule.getStatus(mfg) != MemberForGroupStatus.NORMAL) continue;
      details.setFlags(name, toFlags(MemberForGroupRule.getRole(mfg)));
    }
    return details.build();
  }

  /**
   * Each flag string includes the letters of the lower roles, except guest. MODERATOR counts as
   * MANAGER. A null or unlisted role gives "r".
   */
  private static String toFlags(@Nullable Role role) {
    if (role == null) return "r";
    return switch (role) {
      case GUEST -> "g";
      case CONTRIBUTOR -> "rc";
      case MANAGER, MODERATOR -> "rce";
      case APPROVER, MODERATOR_AND_APPROVER -> "rcea";
      default -> "r";
    };
  }

  /**
   * @return the malware scanner named by the setting "malwareScanner" ("host[:port]"), or
   *         <code>null</code> if none is set
   */
  public static @Nullable MalwareScanner getMalwareClient() {
    String scanner = GlobalSettings.getString("malwareScanner", "").trim();
    if (scanner.isEmpty()) return null;
    // The last colon splits host from port, for example "clamd:3310" gives host "clamd" and port
    // 3310. A leading colon is not treated as a port.
    int colon = scanner.lastIndexOf(':');
    try {
      return colon > 0 ? new ClamAVClient(scanner.substring(0, colon), Integer.parseInt(scanner.substring(colon + 1)))
          : new ClamAVClient(scanner);
    } catch (NumberFormatException ex) {
      LOGGER.error("Invalid malwareScanner setting: {}", scanner);
      return null;
    }
  }

  /**
   * @return whether files uploaded by this request must be scanned for malware: whenever a scanner
   *         is configured
   */
  public static boolean isMalwareScan(HttpServletRequest req) {
    // This only checks that the setting is not blank and does not parse it, so getMalwareClient
    // may still return null when this is true.
    return !GlobalSettings.getString("malwareScanner", "").isBlank();
  }

  /**
   * @return the OAuth access token the request was authenticated with, if any
   */
  public static @Nullable String getUserToken(HttpServletRequest req) {
    return (String) req.getAttribute("ps-token");
  }

  /**
   * @return the ID of the HTTP session, which the publisher uses to keep the files of a session
   */
  public static @Nullable String getPublisherSessionID(GeneratorRequest req) {
    // getSession(false): returns null, rather than creating a session, when the request has none.
    HttpSession session = req.getHttpServletRequest().getSession(false);
    return session != null ? session.getId() : null;
  }

}

package com.obvavik.base.security;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * An utility class to manage CSRF checks.
 */
public final class CSRF {

  public static final String CSRF_ORIGIN_REFERER_VALID = "csrf-origin-referer-valid";
  public static final int CSRF_HTTP_CODE = 419;
  public static final String CSRF_ERROR_MESSAGE = "Missing correct CSRF token";
  private static final String ANTI_CSRF_TOKEN = "anti-csrf-token";

  public enum CSRFMode {
    ENFORCE,
    PARTIAL,
    DISABLE;

    /**
     * Matching is case-sensitive against lower-case names, so "ENFORCE" or any unknown value falls
     * back to PARTIAL.
     */
    public static CSRFMode fromString(String ms) {
      // can have -log suffix like partial-log
      if (ms.contains("-")) ms = ms.substring(0, ms.indexOf('-'));
      for (CSRFMode v : CSRFMode.values()) {
        if (v.name().toLowerCase(Locale.ROOT).equals(ms)) return v;
      }
      return PARTIAL;
    }
  }

  public static final ErrorID FAILED_CSRF = new ErrorID() {
    @Override
    public int id() {
      return 267;
    }

    @Override
    public String message() {
      return CSRF_ERROR_MESSAGE;
    }
  };

  /**
   * Utility class.
   */
  private CSRF() {
  }

  /**
   * Attaches an anti-csrf token to the session.
   *
   * @param session the session
   * @return the token generated
   */
  public static String attachAntiCSRFToken(HttpSession session) {
    String t = AntiCSRFToken.generateToken(session.getId());
    session.setAttribute(ANTI_CSRF_TOKEN, t);
    return t;
  }

  /**
   * Returns the anti-csrf token or <code>null</code> if there's no session.
   *
   * <p>When a session is started, the token is attached automatically.
   *
   * @param session the session
   * @return the token or <code>null</code>
   */
  public static @Nullable String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return null;
    String token = (String) session.getAttribute(ANTI_CSRF_TOKEN);
    // This may be needed in some cases, such as after the session
    // was initialized but before the first token was attached to it.
    if (token == null) token = attachAntiCSRFToken(session);
    return token;
  }

  /**
   * Validate the anti-csrf protection token.
   *
   * <p>This is used to ensure operations are <b>not</b> done from
   * external website using someone's web client.
   *
   * @param req the request
   *
   * @return whether or not the CSRF token is valid
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    String method = req.getMethod();
    HttpSession session = req.getSession(false);
    // Get CSRF mode from global settings
    String m = GlobalSettings.getString("csrfMode", "partial-log");
    boolean log = m.endsWith("-log");
    CSRFMode mode = CSRFMode.fromString(m);

    // check origin and referer first. If they're valid we don't need
    // to look at the CSRF token
    if (req.getAttribute(CSRF_ORIGIN_REFERER_VALID) == Boolean.TRUE) return true;

    // check if there is no session
    if (session == null) return true;
    // check if no member is logged in
    if (SecurityUtils.getSessionMemberId(session) == null) return true;

    // only bother with these methods
    if (!"POST".equals(method)
            && !"PUT".equals(method)
            && !"DELETE".equals(method)
            && !"PATCH".equals(method)) return true;

    String token = req.getHeader("Anti-CSRF-Token");
    // Fall back to the "anti-csrf-token" request parameter
    if (token == null) token = req.getParameter("anti-csrf-token");

    // this is the returned value if we fail
    boolean res = mode == CSRFMode.DISABLE;

    // Check for specific case for old bridges in partial mode
    String referer = req.getHeader("Referer");
    String origin = req.getHeader("Origin");
    String userAgent = req.getHeader("User-Agent");
    // In PARTIAL mode, a request with no Origin or Referer whose agent starts with "Bridge/" is
    // let through even without a valid token.
    if (mode == CSRFMode.PARTIAL && origin == null && referer == null && userAgent != null && userAgent.startsWith("Bridge/")) {
      res = true;
    }

    // Removing password and jsessionid from URI so that they are not logged
    String cleanUrl = RuleUtils.removePasswordJsessionid(req.getRequestURI());

    // where the request comes from, for logging
    String from = !Strings.isEmpty(referer) ? referer : Objects.toString(userAgent, "unknown");
    // if missing token just return result based on the mode and partial log
    if (token == null) {
      if (log) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Request missing anti-CSRF token in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    }

    // session cannot be null here because the null case returned earlier.
    String sessionId = session.getId();
    AntiCSRFToken t = AntiCSRFToken.parse(token);
    if (t == null) {
      if (log) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Invalid anti-CSRF token in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    }
    // A well-formed token made for another session fails the check.
    if (!t.sessionId().equals(sessionId)) {
      String fromURL = (origin != null ? origin + "/" : referer);
      String hostURL = GlobalSettings.getBaseUrl() + "/";
      // The mismatch is not logged when the request came from this site's own base URL, but it
      // still fails.
      if (log && (fromURL == null || !fromURL.startsWith(hostURL))) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Anti-CSRF token does not match session ID in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    }
    return true;
  }

  /**
   * Validate the origin and referer to protect against CSRF attacks.
   *
   * @param req the request
   * @param database the database
   * @return whether or not the origin or referer are valid
   */
  public static boolean validateOriginReferer(HttpServletRequest req, Database database) {
    String method = req.getMethod();

    // Get CSRF mode from global settings
    String m = GlobalSettings.getString("csrfMode", "partial-log");
    boolean log = m.endsWith("-log");
    CSRFMode mode = CSRFMode.fromString(m);

    // Other methods, such as GET, pass without any Origin or Referer check.
    if (!"POST".equals(method)
            && !"PUT".equals(method)
            && !"DELETE".equals(method)
            && !"PATCH".equals(method)) return true;

    String origin = req.getHeader("Origin");
    String referer = req.getHeader("Referer");

    // With neither header there is nothing to check here; the token check in validateAntiCSRFToken
    // still applies.
    if (origin == null && referer == null) return true;
    // this is the returned value if we fail
    boolean res = mode == CSRFMode.DISABLE;
    // specific case for old bridges in partial mode
    if (mode == CSRFMode.PARTIAL && req.getHeader("Origin") == null && req.getHeader("Referer") == null
            && req.getHeader("User-Agent") != null && req.getHeader("User-Agent").startsWith("Bridge/"))
      res = true;

    URL url;
    try {
      // Origin takes precedence over Referer when both are present.
      if (origin != null) url = new URL(origin);
      else url = new URL(referer);
    } catch (MalformedURLException ex) {
      if (log)
        SecurityLog.error(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header check failed for Origin: {}, Referer: {}", origin, referer);
      return res;
    }
    String urlHost = url.getHost();
    // The site's own address is accepted without a database lookup.
    if (GlobalSettings.getWebsiteAddress().equalsIgnoreCase(urlHost)) {
      // Marking the request lets validateAntiCSRFToken skip the token check.
      req.setAttribute(CSRF_ORIGIN_REFERER_VALID, Boolean.TRUE);
      return true;
    }
    try {
      // Aliases are resolved first so that an alias of a known host is checked as that host.
      urlHost = HostRule.resolveAlias(database, urlHost);

      // check the host returned
      Host authHost = DatabaseQuery.getHostByName(database, urlHost);
      // Unknown hosts and hosts flagged as external both fail the check.
      if (authHost == null || authHost.isExternal()) {
        if (log) SecurityLog.warn(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header invalid for {}", urlHost);
        return res;
      }
      req.setAttribute(CSRF_ORIGIN_REFERER_VALID, Boolean.TRUE);
      return true;
    } catch (QueryFailedException ex) {
      if (log)
        SecurityLog.error(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header check failed for {}: {}", urlHost, ex.getMessage());
      return res;
    }
  }

}

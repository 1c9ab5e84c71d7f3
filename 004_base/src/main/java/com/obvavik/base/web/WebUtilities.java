package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by servlets for error traces, deprecation handling, access logging and
 * choosing the response format. All state is static, so the class is never instantiated.
 */
public final class WebUtilities {

  /**
   * Not instantiatable.
   */
  private WebUtilities() {
  }

  /**
   * Slf4j logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(WebUtilities.class);

  /**
   * Formats the stack trace.
   *
   * @param error The exception being handled.
   * @param safe  Whether to cut the stack trace at the Servlet itself.
   *
   * @return The stack trace
   */
  public static String getStackTrace(Throwable error, boolean safe) {
    StringWriter sw = new StringWriter();
    error.printStackTrace(new PrintWriter(sw));
    StringBuffer stacktrace = sw.getBuffer();
    if (safe) {
      // Everything from the first servlet dispatch frame onward is container plumbing. Cutting
      // there keeps the application frames and hides the server internals, and "..." marks the
      // cut.
      int x = stacktrace.indexOf("javax.servlet.http.HttpServlet.service");
      if (x >= 0) {
        stacktrace.setLength(x);
        stacktrace.append("...");
      }
    }
    return stacktrace.toString();
  }

  /**
   * Resolves the 'from' header.
   *
   * @param req the HTTP request.
   *
   * @return the from header to use in logs.
   */
  public static String getFrom(HttpServletRequest req) {
    // A missing header becomes "", so an empty Referer and an absent one both fall back to the
    // User-Agent, and then to "unknown".
    String referer = Objects.toString(req.getHeader("Referer"), "");
    return !referer.isEmpty() ? referer : Objects.toString(req.getHeader("User-Agent"), "unknown");
  }

  /**
   * Checks whether the service must be deprecated, and reports the error. If returning true, the caller
   * should not execute any further work on the request.
   *
   * @param req         The Servlet request.
   * @param res         The Servlet response.
   * @param description The description to display, example: 'web service method 1 of servlet 1'
   *
   * @return {@code true} if the caller must stop processing the request; {@code false} otherwise.
   */
  public static boolean deprecatedError(HttpServletRequest req, @Nullable HttpServletResponse res, String description) {
    // The "serviceStrict" setting takes three values. "true" rejects and logs, "log" only logs,
    // and any other value only adds the Warning header.
    final String strictString = GlobalSettings.getString("serviceStrict", "false");
    final boolean strict = "true".equals(strictString);
    final boolean log = strict || "log".equals(strictString);
    final String referer = Objects.toString(req.getHeader("Referer"), "");
    // The Warning header is set even when the request is still served, so clients are told before
    // strict mode rejects them.
    if (res != null) res.setHeader("Warning", toWarningHeader("Deprecated API", strict, "6.2000"));
    if (log) {
      String from = !referer.isEmpty() ? referer : Objects.toString(req.getHeader("User-Agent"), "unknown");
      // The URI passes through removePasswordJsessionid before it is logged, so the credentials
      // and session id it removes do not reach the log.
      LOGGER.warn("Request deprecated in {}: {} {} {} from {}", "6.2000", req.getMethod(), RuleUtils.removePasswordJsessionid(req.getRequestURI()), description, from);
    }
    if (strict) {
      // With no response to write to, no 410 is sent, but true is still returned so the caller
      // stops.
      if (res != null) {
        WebRequest wr = new WebRequest(req, res);
        wr.sendError(HttpServletResponse.SC_GONE, "This request is deprecated");
      }
      return true;
    }
    return false;
  }

  /**
   * Log the access into the current repository.
   *
   * @param req       The request.
   * @param status    The status.
   * @param serviceId The service id.
   * @param start     The time when the request was received (in milliseconds).
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, AccessEvent.Permission permission) {
    logAccess(req, status, serviceId, start, permission, null, null);
  }

  /**
   * Log the access into the current repository.
   *
   * @param req       The request.
   * @param status    The status.
   * @param serviceId The service id.
   * @param start     The time when the request was received (in milliseconds).
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, AccessEvent.Permission permission, @Nullable Long groupId, @Nullable String groupName) {
    logAccess(req, status, serviceId, start, permission, groupId, groupName, (URI) null);
  }

  /**
   * Log the access into the current repository.
   *
   * @param req       The request.
   * @param status    The status.
   * @param serviceId The service id.
   * @param start     The time when the request was received (in milliseconds).
   * @param groupId   The group id for the URI (if available).
   * @param uri       The URI.
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, AccessEvent.Permission permission, @Nullable Long groupId, @Nullable String groupName, @Nullable URI uri) {
    String username = SecurityUtils.getUsername(req);
    // Create access event
    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("service", serviceId);
    access.setGroup(groupId, groupName);
    access.setDocDetails(uri);
    // Elapsed time runs from start to now. Both must be epoch milliseconds, so a start of 1000
    // logged at 1250 records 250.
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    access.setPermission(permission);
    AccessLogger.track(access);
  }

  /**
   * Constructs a warning header from given parameters.
   *
   * @param message the warning message
   * @param strict  whether this deprecated request will be rejected.
   * @param version the version when the deprecation was noticed (Minimum two digits, eg: 6.1).
   *
   * @return the warning header content.
   */
  private static String toWarningHeader(final String message, boolean strict, String version) {
    if (strict) {
      // "%1s" is a width-1 string specifier, so the message prints in full. Strict gives: 299 -
      // "Deprecated API (strict)" "6.2000".
      return String.format("299 - \"%1s\" \"%2s\"", (message + " (strict)"), version);
    }
    return String.format("299 - \"%1s\" \"%2s\"", message, version);
  }

  /**
   * Returns the output type of the HTTP response based on the extension (<code>.xml</code>,
   * <code>.json</code> or <code>.csv</code>) of the URI, or on the Accept header.
   *
   * @param request The current HTTP request.
   *
   * @return The output type, either XML, JSON or CSV (XML by default).
   */
  public static OutputType toOutputType(HttpServletRequest request) {
    String pathInfo = Objects.toString(request.getPathInfo(), "");

    // Try to guess from the URI extension first
    int dot = pathInfo.lastIndexOf('.');
    // The extension wins over the Accept header. "/a/b.json" gives JSON whatever the client
    // accepts, and an unknown extension falls through to Accept.
    if (dot != -1) {
      // Reading getPathInfo() again is only reached when a dot was found, which needs a non-null
      // path.
      String ext = request.getPathInfo().substring(dot);
      if (".xml".equals(ext)) return OutputType.XML;
      else if (".json".equals(ext)) return OutputType.JSON;
      else if (".csv".equals(ext)) return OutputType.CSV;
    }

    // Try to guess from the Accept header
    String accept = request.getHeader("Accept");
    // Accept must match exactly. A list or parameters such as "application/json, text/plain" does
    // not match, and the result defaults to XML.
    if ("application/xml".equals(accept)) return OutputType.XML;
    else if ("application/json".equals(accept)) return OutputType.JSON;
    else if ("text/csv".equals(accept)) return OutputType.CSV;

    // XML is the default
    return OutputType.XML;
  }

  /**
   * Returns an appropriate UniversalPrinter for the given request and response.
   *
   * @param req A HTTP request.
   * @param res A HTTP response.
   *
   * @return the universal printer to use to output the response.
   *
   * @throws UncheckedIOException If any I/O occurs when using the writer.
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) {
    try {
      OutputType type = toOutputType(req);
      res.setContentType(type.getMediaType());
      // The content type and encoding are set before getOutputStream is called. The writer encodes
      // in UTF-8 to match the declared charset.
      res.setCharacterEncoding("utf-8");
      return UniversalPrinter.newWriter(new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8), type);
    } catch (IOException ex) {
      // Wrapped so callers need not declare IOException. The cause stays available from
      // getCause().
      throw new UncheckedIOException(ex);
    }
  }

}

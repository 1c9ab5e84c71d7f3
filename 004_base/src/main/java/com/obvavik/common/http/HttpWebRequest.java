package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet request and its response: typed parameters, and errors sent safely (never on a
 * committed response, never throwing).
 *
 * <p>Empty parameters count as missing.
 */
public class HttpWebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpWebRequest.class);

  /** The servlet request. */
  protected final HttpServletRequest req;

  /** The servlet response. */
  protected final HttpServletResponse res;

  private boolean error = false;

  /**
   * @param req the servlet request
   * @param res the servlet response
   */
  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /** @return the servlet request */
  public HttpServletRequest request() {
    return this.req;
  }

  /** @return the servlet response */
  public HttpServletResponse response() {
    return this.res;
  }

  /** @return the parameter, or null if missing or empty */
  public @Nullable String getParameter(String name) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? null : value;
  }

  /** @return the parameter, or the default if missing or empty */
  public @Nullable String getParameter(String name, @Nullable String def) {
    String value = getParameter(name);
    return value == null ? def : value;
  }

  /**
   * @param required whether a missing parameter is an error: then a 400 is sent and
   *                 {@link #hasError()} becomes true
   * @return the parameter, or null if missing or empty
   */
  public @Nullable String getParameter(String name, boolean required) {
    String value = getParameter(name);
    if (value == null && required) sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter '" + name + "'");
    return value;
  }

  /** @return whether the parameter is "true" (or "yes", "on", "1"), or the default if missing */
  public boolean getBooleanParameter(String name, boolean def) {
    String value = getParameter(name);
    if (value == null) return def;
    return switch (value.toLowerCase()) {
      case "true", "yes", "on", "1" -> true;
      default -> false;
    };
  }

  /**
   * @param required whether a missing or malformed parameter is an error: then a 400 is sent,
   *                 {@link #hasError()} becomes true and null is returned
   * @return the parameter as a number, or the default if missing or malformed and not required
   */
  public @Nullable Long getLongParameter(String name, boolean required, @Nullable Long def) {
    String value = getParameter(name);
    if (value != null) {
      try {
        return Long.valueOf(value.trim());
      } catch (NumberFormatException ex) {
        if (required) {
          sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter '" + name + "' must be a number");
          return null;
        }
        return def;
      }
    }
    if (required) sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter '" + name + "'");
    return required ? null : def;
  }

  /** @return whether an error was sent for this request */
  public boolean hasError() {
    return this.error;
  }

  /** Sends an error with the status and message, unless the response is already committed. */
  public void sendError(int status, String message) {
    this.error = true;
    if (this.res.isCommitted()) {
      alreadyCommitted(status, message);
      return;
    }
    try {
      this.res.sendError(status, message);
    } catch (IOException ex) {
      swallow(ex);
    }
  }

  /** Logs the exception and sends an error with the status and the exception's message. */
  public void sendError(int status, Exception ex) {
    LOGGER.error("Error {} for {}", status, this.req.getRequestURI(), ex);
    String message = ex.getMessage();
    sendError(status, message == null ? ex.getClass().getName() : message);
  }

  /** Logs an error that could not be sent because the response was already committed. */
  protected static void alreadyCommitted(int status, String message) {
    LOGGER.warn("Unable to send error {} as the response is already committed: {}", status, message);
  }

  /** Logs an exception thrown while sending an error, which the client won't see anyway. */
  protected static void swallow(IOException ex) {
    LOGGER.debug("Unable to send error: {}", ex.getMessage());
  }
}

package com.obvavik.base.web;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A class that represents a web request and holds the necessary objects to facilitate
 * the writing of servlets.
 *
 */
public final class WebRequest extends HttpWebRequest {

  /**
   * Sole constructor.
   *
   * @param req the HttpServletRequest object
   * @param res the HttpServletResponse object
   */
  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    super(req, res);
  }

  public void ensureUtf8Request() {
    try {
      // Only sets the encoding when the client sent none; it must be called before any parameter
      // is read or it has no effect.
      if (this.req.getCharacterEncoding() == null)
        this.req.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // do nothing
    }
  }

  /**
   * Returns null after an error has already been sent, so the caller should stop without writing
   * to the response.
   */
  public @Nullable Database getDatabase() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // database is down
      sendError(HttpServletResponse.SC_BAD_GATEWAY, "Failed to open database: " + ex.getMessage());
      db = null;
    }
    return db;
  }

  public void sendError(Exception ex) {
    // Database failures report 502 so they are told apart from other server errors, which report
    // 500.
    if (ex instanceof DatabaseException) {
      sendError(HttpServletResponse.SC_BAD_GATEWAY, ex);
    } else {
      sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    }
  }

  /**
   * Update the error ID and then call the default method.
   *
   * @param status The HTTP status code
   * @param error The error that occurred
   * @param message An optional message
   */
  public void sendError(int status, ErrorID error, @Nullable String message) {
    // The error ID attribute is only set while the response can still be changed; the message is
    // sent either way.
    if (!this.res.isCommitted()) {
      this.req.setAttribute("com.obvavik.error.id", error.id());
    }
    // A null message falls back to the default message of the error ID.
    sendError(status, Objects.toString(message, error.message()));
  }

  /**
   * Update the error ID and then call the default method.
   *
   * @param status The HTTP status code
   * @param error The error that occurred
   */
  public void sendError(int status, ErrorID error) {
    sendError(status, error, null);
  }

  /**
   * Returns a database connection or send an error.
   *
   * <p>WARNING: If an error occurs, the response will be committed and the servlet should
   * not try to re-send an error.
   *
   * <p>When the return value is <code>null</code>, the servlet should simply <code>return;</code>
   *
   * @param res the response where to write any error.
   *
   * @return a database object or <code>null</code>
   */
  public static @Nullable Database getDatabase(HttpServletResponse res) {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // database is down
      int status = HttpServletResponse.SC_BAD_GATEWAY;
      String message = "Unable to open database connection";
      LoggerFactory.getLogger(WebRequest.class)
        .error("Unable to open database connection: {}", ex.getMessage(), ex);
      // Once the response is committed sendError would fail, so the status and message are passed
      // to alreadyCommitted instead.
      if (res.isCommitted()) {
        alreadyCommitted(status, message);
      } else {
        try {
          res.sendError(status, message);
        } catch (IOException io) {
          // A failure to write the error is swallowed; the caller still gets null.
          swallow(io);
        }
      }
    }
    return db;
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex) {
    WebRequest wr = new WebRequest(req, res);
    wr.sendError(ex);
  }

  /**
   * Update the error ID and then send error.
   *
   * @param req The HTTP servlet request
   * @param res The HTTP servlet response
   * @param status The HTTP status code
   * @param error The error that occurred
   * @param message An optional message
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res,
                               int status, ErrorID error, @Nullable String message) {
    WebRequest wr = new WebRequest(req, res);
    wr.sendError(status, error, message);
  }

  /**
   * Update the error ID and then send error.
   *
   * @param req The HTTP servlet request
   * @param res The HTTP servlet response
   * @param status The HTTP status code
   * @param error The error that occurred
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res,
                               int status, ErrorID error) {
    sendError(req, res, status, error, null);
  }
}

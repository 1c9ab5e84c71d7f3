package com.obvavik.base.logback;

import com.obvavik.db.model.Member;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Logs security events to the slf4j logger <code>com.obvavik.security</code>.
 *
 * <p>Messages use slf4j placeholders; the user set by {@link #setupUser(Member)} is in the
 * logging context under "user".
 */
public final class SecurityLog {

  /**
   * The kinds of security event.
   */
  public enum EventType { AUTHENTICATION, ACCOUNT_CHANGE, PASSWORD_CHANGE, CSRF, FORBIDDEN_ACCESS, OTHER }

  /**
   * The key of the user in the logging context.
   */
  public static final String USER = "user";

  /**
   * Named apart from this class, so security events can be routed to their own log.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvavik.security");

  private SecurityLog() {
  }

  /**
   * Logs a security event as information.
   *
   * @param type    the kind of event
   * @param message the message, with slf4j placeholders
   * @param args    the arguments of the message
   */
  public static void info(EventType type, String message, Object... args) {
    // The type goes before the message, for example "CSRF: " followed by the message; the
    // arguments fill only the placeholders of the message.
    LOGGER.info(type + ": " + message, args);
  }

  /**
   * Logs a security event as a warning.
   *
   * @param type    the kind of event
   * @param message the message, with slf4j placeholders
   * @param args    the arguments of the message
   */
  public static void warn(EventType type, String message, Object... args) {
    LOGGER.warn(type + ": " + message, args);
  }

  /**
   * Logs a security event as an error.
   *
   * @param type    the kind of event
   * @param message the message, with slf4j placeholders
   * @param args    the arguments of the message
   */
  public static void error(EventType type, String message, Object... args) {
    LOGGER.error(type + ": " + message, args);
  }

  /**
   * Puts the member's username in the logging context of the current thread.
   *
   * @param member the member acting in this thread
   */
  public static void setupUser(Member member) {
    // The logging context belongs to the current thread, so the user must be removed when the
    // request ends or it leaks into later work on that thread.
    MDC.put(USER, member.getUsername());
  }

}

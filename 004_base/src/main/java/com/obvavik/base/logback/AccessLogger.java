package com.obvavik.base.logback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the access log to the slf4j logger <code>com.obvavik.access</code>.
 */
public final class AccessLogger {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvavik.access");

  private AccessLogger() {
  }

  /**
   * Logs an access.
   *
   * @param event the access event
   */
  public static void track(AccessEvent event) {
    // With a placeholder, toString only runs when info is enabled for the access logger.
    LOGGER.info("{}", event);
  }

}

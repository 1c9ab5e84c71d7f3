package com.obvavik.base.health;

/**
 * Enumeration used to report on the status of a health check.
 *
 */
public enum HealthStatus {
  /**
   * The check succeeded.
   */
  PASS,
  /**
   * The check did pass but with some warnings (e.g. server is running but a timeout occurred).
   */
  WARN,
  /**
   * The check failed
   */
  FAIL,
  /**
   * The check was skipped (e.g. a prerequisite check failed)
   */
  SKIP,
  /**
   * The status of the check is unknown (e.g. an exception occurred). Further investigation are needed.
   */
  UNKNOWN
}

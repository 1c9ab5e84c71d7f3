package com.obvavik.base.health;

import java.util.Set;

/**
 * API to create a custom health check.
 *
 */
public interface HealthCheckAction {

  /**
   * @return The unique identifier of this action.
   */
  String id();

  /**
   * @return The logical group to which this specific status belongs.
   */
  String category();

  /**
   * @return A human-readable identifier of the resource being checked (e.g. a path, URL, etc.).
   */
  default String target() {
    // An empty target means the check names no specific resource.
    return "";
  }

  /**
   * @return the set of action IDs that need to run successfully before this one.
   */
  default Set<String> dependencies() {
    // By default there are no dependencies, so the action runs regardless of the other checks.
    return Set.of();
  }

  /**
   *
   * @param level Level of health check being performed (whether to include certain cheaper/costlier checks).
   *
   * @return The result of this action.
   */
  HealthCheck execute(HealthLevel level);

  /**
   * These factories fill in id, category and target from this action, so each result always
   * identifies the action that produced it.
   */
  default HealthCheck fail(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthStatus.FAIL, message);
  }

  default HealthCheck pass(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthStatus.PASS, message);
  }

  default HealthCheck warn(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthStatus.WARN, message);
  }

  default HealthCheck skip(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthStatus.SKIP, message);
  }

  default HealthCheck unknown(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthStatus.UNKNOWN, message);
  }

}

package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import org.ehcache.Status;

/**
 * HealthCheckAction to determine if the Cache manager is ready.
 */
public final class CacheStatusCheck implements HealthCheckAction {

  @Override
  public String id() {
    return "cache-status";
  }

  /**
   * @return Health check dashboard category id.
   */
  @Override
  public String category() {
    return "cache";
  }

  /**
   * @return Health check subject target identifier.
   */
  @Override
  public String target() {
    return "cache";
  }

  /**
   * Verifies the cache manager exists and is available.
   *
   * @param level requested health level
   * @return pass when status is AVAILABLE
   */
  @Override
  public HealthCheck execute(HealthLevel level) {
    try {
      Status status = CacheProvider.manager().getStatus();
      if (status == Status.AVAILABLE) {
        // Only AVAILABLE passes; a manager that is uninitialised or closed fails, and calling
        // manager() here builds the runtime if it does not exist yet.
        return pass(HealthLevel.BASIC, "Cache is available");
      }
      return fail(HealthLevel.BASIC, "Cache is not available. Status=" + status);
    } catch (Exception ex) {
      return fail(HealthLevel.BASIC, "Unable to check status: " + ex.getMessage());
    }
  }
}

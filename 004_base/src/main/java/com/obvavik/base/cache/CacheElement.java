package com.obvavik.base.cache;

import java.time.Instant;

/**
 * Cache element is used to flag a cache element and provide access to some cache metadata
 * allowing for age-based health checks.
 *
 */
public interface CacheElement {

  /**
   * @return the Unix time at which this object was created
   */
  long cachedAt();

  /**
   * @return the {@link Instant} at which this object was created
   */
  default Instant cachedAtInstant() {
    // cachedAt is read as epoch milliseconds; reading it as seconds would place instants near
    // 1970.
    return Instant.ofEpochMilli(cachedAt());
  }

}

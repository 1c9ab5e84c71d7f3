package com.obvavik.base.cache;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

/**
 * When a cache entry was created and last accessed, and how many hits it had.
 *
 * <p>Updated on the metadata store's thread and read from others.
 */
public final class CacheEntryMetadata {

  private final Instant createdAt;

  private volatile Instant lastAccessedAt;

  private final AtomicLong hits = new AtomicLong();

  /**
   * @param createdAt when the entry was created
   */
  public CacheEntryMetadata(Instant createdAt) {
    this.createdAt = createdAt;
    this.lastAccessedAt = createdAt;
  }

  /**
   * @return when the entry was created
   */
  public Instant getCreatedAt() {
    return this.createdAt;
  }

  /**
   * @return when the entry was last accessed; the creation time if never
   */
  public Instant getLastAccessedAt() {
    return this.lastAccessedAt;
  }

  /**
   * @return the number of hits
   */
  public long getHitCount() {
    return this.hits.get();
  }

  /**
   * Records a hit.
   *
   * @param now when the hit occurred
   */
  public void recordHit(Instant now) {
    this.hits.incrementAndGet();
    this.lastAccessedAt = now;
  }

}

package com.obvavik.base.cache;

/**
 * Base class for cache elements ensuring that this element records the time it was created.
 */
public abstract class CacheElementBase implements CacheElement {

  private final long cachedAt;

  protected CacheElementBase() {
    // The timestamp is fixed at construction, so age is measured from creation and does not change
    // on access.
    this.cachedAt = System.currentTimeMillis();
  }

  /**
   * Accepts an existing creation time in epoch milliseconds, for example when rebuilding an
   * element whose original age should be kept.
   */
  protected CacheElementBase(long cacheCreated) {
    this.cachedAt = cacheCreated;
  }

  @Override
  public long cachedAt() {
    return cachedAt;
  }
}

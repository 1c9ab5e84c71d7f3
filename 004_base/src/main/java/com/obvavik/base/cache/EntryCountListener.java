package com.obvavik.base.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

/**
 * Maintains in-memory counters of the entries of caches, one counter per cache alias.
 * The counter is incremented on CREATED events and decremented on REMOVED, EXPIRED
 * and EVICTED events, so the listener must be registered for those event types.
 *
 * @param <K> The key type for the cache that the counter is for.
 * @param <V> The value type for the cache that the counter is for.
 */
public final class EntryCountListener<K, V> implements CacheEventListener<K, V> {

  /** Centralized counters for cache entries stored for caches, indexed by unique cache names */
  private static final ConcurrentHashMap<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

  /** Name of the cache to which this listener corresponds */
  private final String alias;

  /**
   * Construct a new EntryCountListener for the cache with the given name.
   *
   * @param alias Name of cache that will be entry-counted
   */
  EntryCountListener(String alias) {
    this.alias = alias;
  }

  /**
   * Updates the counter of this cache; does nothing if no count has been set for it.
   *
   * @param event the event being processed
   */
  @Override
  public void onEvent(CacheEvent<? extends K, ? extends V> event) {
    AtomicLong c = COUNTS.get(this.alias);
    // Without a seeded counter, events are ignored rather than starting a count from zero, so
    // getCount keeps returning -1 until setCount is called.
    if (c == null) return;
    switch (event.getType()) {
      case CREATED -> c.incrementAndGet();
      // The count may briefly go negative if asynchronous removal events arrive before seeding or
      // after a reset.
      case REMOVED, EXPIRED, EVICTED -> c.decrementAndGet();
      default -> { }
    }
  }

  /**
   * Seeds the cached count for a cache alias.
   * Set the count for the cache given.
   * @param alias The cache with which the count is associated
   * @param initialCount The desired count for that cache.
   */
  public static void setCount(String alias, long initialCount) {
    if (alias.isBlank()) {
      throw new IllegalArgumentException("alias must not be blank");
    }
    if (initialCount < 0L) {
      throw new IllegalArgumentException("initialCount must be >= 0");
    }
    // An existing counter is overwritten rather than replaced, so listeners already reading it
    // keep using the same AtomicLong.
    COUNTS.computeIfAbsent(alias, k -> new AtomicLong(0L)).set(initialCount);
  }

  /**
   * Returns the in-memory entry count for a cache alias.
   * @param alias The cache whose count is required
   * @return Returns the current count for the cache, or -1 if unknown
   */
  public static long getCount(String alias) {
    AtomicLong c = COUNTS.get(alias);
    return c == null ? -1L : c.get();
  }
}

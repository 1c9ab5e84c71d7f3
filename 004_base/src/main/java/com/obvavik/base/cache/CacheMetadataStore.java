package com.obvavik.base.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Instant;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;

/**
 * Tracks metadata about cache keys locally,
 * independent of what the underlying cache provider supports.
 *
 * Metadata is tracked on a best-effort basis on a separate thread
 * so that tracking does not slow down cache operations.
 */
public final class CacheMetadataStore<K> {

  private final Cache<K, CacheEntryMetadata> store;
  private final Executor executor;

  public CacheMetadataStore(long maxEntries) {
    this.store = Caffeine.newBuilder()
      .maximumSize(maxEntries)
      .build();
    // A single thread applies updates in submission order, so a removal never overtakes a
    // preceding create for the same key.
    this.executor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "cache-metadata-store");
      thread.setDaemon(true);
      return thread;
    });
  }

  public void onCreateIfAbsent(K key) {
    // The time is taken on the calling thread, so queue delays do not skew the recorded time.
    Instant now = Instant.now();
    executor.execute(() -> store.get(key, k -> new CacheEntryMetadata(now)));
  }

  public void onHit(K key, Object value) {
    Instant now = Instant.now();
    executor.execute(() -> {
      if (value instanceof CacheElement element) {
        // The creation time comes from the element itself when available; this only applies if no
        // metadata exists yet for the key.
        store.get(key, k -> new CacheEntryMetadata(element.cachedAtInstant())).recordHit(now);
      } else {
        store.get(key, k -> new CacheEntryMetadata(now)).recordHit(now);
      }
    });
  }

  public void onRemove(K key) {
    executor.execute(() -> store.invalidate(key));
  }

  /**
   * Updates are asynchronous, so this may not yet reflect the most recent operations.
   */
  public @Nullable CacheEntryMetadata get(K key) {
    return store.getIfPresent(key);
  }

  public void clear() {
    store.invalidateAll();
  }

  /**
   * The view is live and is backed by the store.
   */
  public ConcurrentMap<K, CacheEntryMetadata> asMap() {
    return store.asMap();
  }
}

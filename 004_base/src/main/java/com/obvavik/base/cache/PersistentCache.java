package com.obvavik.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ehcache.Cache;
import org.ehcache.spi.serialization.SerializerException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PersistentCache<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentCache.class);

  /**
   * Shared across instances and keyed by cache name, so two PersistentCache objects for the same
   * cache lock the same keys.
   */
  private static final Map<String, LockRegistry> LOCKS = new ConcurrentHashMap<>();

  private final Cache<K, V> cache;
  private final String cacheName;
  private final CacheMetadataStore<Object> metadata; // sidecar store

  private PersistentCache(String cacheName, Cache<K, V> cache) {
    this.cacheName = cacheName;
    this.cache = cache;
    this.metadata = CacheProvider.ensureCacheMetadataStore(cacheName);
  }

  public static <K, V> PersistentCache<K, V> getInstance(CacheSpec<K, V> spec) {
    var cache = CacheProvider.getOrCreateCache(spec);
    return new PersistentCache<>(spec.name(), cache);
  }

  public Cache<K, V> getCache() {
    return this.cache;
  }

  public LockRegistry.AutoCloseableLock acquireWriteLockOnKey(K key) {
    return LOCKS.computeIfAbsent(cacheName, k -> new LockRegistry()).acquireWriteLock(key);
  }

  /** Get a value from the cache; returns null on miss. Automatically updates metadata. */
  @SuppressWarnings("unchecked")
  public @Nullable V get(K key) {
    try {
      var result = (V) this.cache.get(key);
      if (result != null) {
        metadata.onHit(key, result);
      }
      return result;
    } catch (RuntimeException ex) {
      // A read that fails on serialization becomes a miss after the bad entry is dropped; any
      // other exception is rethrown by checkSerializationIssue.
      this.handleSerializationError(ex, key);
      return null;
    }
  }

  /**
   * Atomic get-and-remove.
   *
   * <p>
   * Under a write lock for the key:
   * <ol>
   * <li>Read current value (if any).</li>
   * <li>If present: remove it from both the Ehcache instance and metadata.</li>
   * </ol>
   * Returns the value that was evicted, or {@code null} if nothing was present.
   */
  @SuppressWarnings("unchecked")
  public @Nullable V getAndRemove(K key) {
    try (var ignored = acquireWriteLockOnKey(key)) {
      try {
        var current = (V) cache.get(key);
        if (current != null) {
          metadata.onHit(key, current);
          cache.remove(key);
          metadata.onRemove(key);
        }
        return current;
      } catch (RuntimeException ex) {
        this.handleSerializationError(ex, key);
        return null;
      }
    }
  }

  /** Put a value into the cache. Initializes metadata if absent. */
  public void put(K key, V value) {
    try {
      this.cache.put(key, value);
      metadata.onCreateIfAbsent(key);
    } catch (RuntimeException ex) {
      // When the cache has been cleared after a serialization failure, the put is retried once; a
      // second failure propagates to the caller.
      this.handleSerializationError(ex);
      this.cache.put(key, value);
      metadata.onCreateIfAbsent(key);
    }
  }

  /** Remove a key; metadata is deleted via event listener as well. */
  public void remove(K key) {
    try {
      this.cache.remove(key);
      metadata.onRemove(key);
    } catch (RuntimeException ex) {
      this.handleSerializationError(ex);
    }
  }

  /** Read metadata for key (may be null if no entry yet). */
  public @Nullable CacheEntryMetadata getMetadata(K key) {
    return metadata.get(key);
  }

  /** Number of entries in this cache. */
  public long entryCount() {
    return CacheProvider.entryCount(cacheName);
  }

  public void clear() {
    CacheProvider.clearCache(this.cacheName);
  }

  /** Best-effort recovery on (de)serialization issues. */
  private void handleSerializationError(RuntimeException ex, K key) {
    var se = checkSerializationIssue(ex);
    try {
      LOGGER.warn("Attempting to clear entry '{}' from '{}' due to serialization error: {}", key, this.cacheName, se.getMessage());
      this.cache.remove(key);
      metadata.onRemove(key);
    } catch (RuntimeException another) {
      // If removing the single entry also fails, the whole cache is cleared instead.
      this.handleSerializationError(another); // fallback to full clear
    }
  }

  /** Best-effort recovery on (de)serialization issues. */
  private void handleSerializationError(RuntimeException ex) {
    var se = checkSerializationIssue(ex);
    try {
      LOGGER.warn("Attempting to clear cache '{}' due to serialization error: {}", this.cacheName, se.getMessage());
      CacheProvider.clearCache(this.cacheName);
    } catch (RuntimeException another) {
      LOGGER.warn("Failed to clear cache '{}': {}", this.cacheName, another.getMessage(), ex);
    }
  }

  /**
   * Finds a SerializerException in the exception or its cause chain; when there is none, the
   * original exception is rethrown unchanged.
   */
  private static SerializerException checkSerializationIssue(RuntimeException ex) {
    // Return the serializer exception if there is one, otherwise rethrow the original
    if (ex instanceof SerializerException se) {
      return se;
    }

    // Look deeper in the exception chain
    var current = ex.getCause();
    while (current != null) {
      if (current instanceof SerializerException se) {
        return se;
      }
      current = current.getCause();
    }
    throw ex;
  }
}

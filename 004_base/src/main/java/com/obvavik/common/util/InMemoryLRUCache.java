package com.obvavik.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A thread-safe in-memory cache that keeps the most recently used entries up to a maximum count.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public final class InMemoryLRUCache<K, V> {

  private final Map<K, V> entries;

  /** @param maxEntries the number of entries kept; the least recently used goes first */
  public InMemoryLRUCache(int maxEntries) {
    this.entries = new LinkedHashMap<>(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
      }
    };
  }

  /** @return the value cached for the key, or null */
  public synchronized @Nullable V get(K key) {
    return this.entries.get(key);
  }

  /** Caches the value for the key. */
  public synchronized void put(K key, V value) {
    this.entries.put(key, value);
  }
}

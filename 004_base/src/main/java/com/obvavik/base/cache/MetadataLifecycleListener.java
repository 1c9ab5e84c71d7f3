package com.obvavik.base.cache;

import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

/**
 * Ehcache listener that keeps the sidecar metadata store in sync with cache lifecycle.
 *
 * <ul>
 *   <li>CREATED → ensure metadata row exists (do not reset counters)</li>
 *   <li>REMOVED/EXPIRED/EVICTED → delete metadata row</li>
 *   <li>UPDATED → ignored</li>
 * </ul>
 */
public final class MetadataLifecycleListener<K, V> implements CacheEventListener<K, V> {

  private final CacheMetadataStore<K> metadata;

  public MetadataLifecycleListener(CacheMetadataStore<K> metadata) {
    this.metadata = metadata;
  }

  /**
   * CREATED only adds metadata when it is missing, so any existing counters are kept; removal,
   * expiry and eviction all delete the metadata row.
   */
  @Override
  public void onEvent(CacheEvent<? extends K, ? extends V> event) {
    switch (event.getType()) {
      case CREATED -> metadata.onCreateIfAbsent(event.getKey());
      case REMOVED, EXPIRED, EVICTED -> metadata.onRemove(event.getKey());
      case UPDATED -> {
        // no-op
      }
      default -> {
        // no-op
      }
    }
  }
}

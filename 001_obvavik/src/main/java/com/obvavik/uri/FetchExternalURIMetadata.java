package com.obvavik.uri;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;

import java.io.Serializable;

/**
 * The persistent cache of the metadata of external URIs, keyed by URL, which is created at start-up.
 */
public final class FetchExternalURIMetadata {

  /**
   * The cache specification of the persistent cache.
   */
  public static final CacheSpec<String, Metadata> CACHE_SPEC = CacheSpec.of("external-uri-metadata", String.class,
      Metadata.class, 1000L, 64L);

  /**
   * Never instantiated; the class only holds the cache specification and the record.
   */
  private FetchExternalURIMetadata() {
  }

  /**
   * The metadata of an external URI, as cached.
   *
   * @param cachedAt when it was cached (epoch milliseconds)
   */
  public record Metadata(long cachedAt) implements CacheElement, Serializable {}

}

package com.obvavik.base.cache;

import java.time.Duration;
import java.util.Objects;

import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.spi.serialization.Serializer;
import org.jspecify.annotations.Nullable;

/**
 * Cache configuration defined by callers.
 *
 * @param <K> key type for the cache
 * @param <V> value type for the cache
 *
 * @param name A “logical name” used as the alias of the cache by the manager, e.g.:
 *            CacheProvider.getOrCreateCache(spec)....
 *             Logical name for the new cache defined by this CacheSpec
 * @param keyType The type of the key of entries in this new cache.
 * @param valueType The type of the value of entries in this new cache.
 * @param onHeapEntries How many entries in the new cache should
 *                         be stored on the heap (brought out of disk storage when accessed).
 * @param onDiskMb How many megabytes of disk storage should
 *                  be available for this cache to use.
 * @param expiryPolicy the Ehcache expiry policy to be used by this new cache
 *                     (e.g. Time to live, time to idle, no expiration).
 * @param valueSerializer Object used to convert values associated with this new cache into and out of rest state
 *                        on disk (tiered storage).
 * @param version Integer version number of the cache.
 *                Persisted state stored under a different version is cleared before the cache is created.
 */
public record CacheSpec<K, V>(
    String name,
    Class<K> keyType,
    Class<V> valueType,
    long onHeapEntries,
    long onDiskMb,
    ExpiryPolicy<? super K, ? super V> expiryPolicy,
    @Nullable Serializer<V> valueSerializer,
    int version
) {

  /**
   * Construct a new CacheSpec
   *
   * @param name Logical name for the new cache defined by this CacheSpec
   * @param keyType The type of the key of entries in this new cache.
   * @param valueType The type of the value of entries in this new cache.
   * @param onHeapEntries How many entries in the new cache should
   *                         be stored on the heap (brought out of disk storage when accessed).
   * @param onDiskMb How many megabytes of disk storage should
   *                  be available for this cache to use.
   * @param expiryPolicy the Ehcache expiry policy to be used by this new cache
   *                     (e.g. Time to live, time to idle, no expiration).
   * @param valueSerializer Object used to convert values associated with this new cache into and out of rest state
   *                        on disk (tiered storage).
   * @param version Integer version number of the cache.
   *                Persisted state stored under a different version is cleared before the cache is created.
   */
  public CacheSpec {
    Objects.requireNonNull(name);
    Objects.requireNonNull(keyType);
    Objects.requireNonNull(valueType);
    Objects.requireNonNull(expiryPolicy);
    // Blank names are rejected because the name is used as the cache alias and as the version file
    // name.
    if (name.isBlank()) {
      throw new IllegalArgumentException("name must not be blank");
    }
    // Both sizes must be positive since Ehcache rejects empty resource pools; note that onDiskMb
    // is later scaled by the global allocation and may round down.
    if (onHeapEntries <= 0) {
      throw new IllegalArgumentException("onHeapEntries must be > 0");
    }
    if (onDiskMb <= 0) {
      throw new IllegalArgumentException("onDiskMb must be > 0");
    }
  }

  /**
   * Creates a spec whose values never expire, without a value serializer and with version 1.
   * Can be modified with the methods below once built.
   *
   * @param name The name for this new cache
   * @param keyType The type of the key for entries in this new cache
   * @param valueType The type of the value of entries in this new cache
   * @param onHeapEntries How many entries in the new cache should
   *                         be stored on the heap (brought out of disk storage when accessed).
   * @param onDiskMb How many megabytes of disk storage should
   *                  be available for this cache to use.
   * @return The new CacheSpec object representing the new Cache
   * @param <K> The key type for the new cache
   * @param <V> The value type for the new cache
   */
  public static <K, V> CacheSpec<K, V> of(
      String name,
      Class<K> keyType,
      Class<V> valueType,
      long onHeapEntries,
      long onDiskMb) {
    // Defaults: no expiration, no value serializer and version 1; change them with the with...
    // methods, each returning a copy.
    ExpiryPolicy<? super K, ? super V> expiryPolicy = ExpiryPolicyBuilder.noExpiration();
    return new CacheSpec<>(
        name,
        keyType,
        valueType,
        onHeapEntries,
        onDiskMb,
        expiryPolicy,
        null,
        1
    );
  }

  /**
   * Returns a new cache spec with a time-to-idle expiration policy.
   *
   * @param tti amount of time after last access after which a cache value should expire
   * @return cache spec (copy of this) with updated expiry policy
   */
  public CacheSpec<K, V> withTimeToIdle(Duration tti) {
    return new CacheSpec<>(
        name,
        keyType,
        valueType,
        onHeapEntries,
        onDiskMb,
        ExpiryPolicyBuilder.timeToIdleExpiration(tti),
        valueSerializer,
        version
    );
  }

  /**
   * Return a new cache spec object that has a modified expiration policy.
   *
   * @param expiryPolicy Desired expiration policy for values in the cache
   * @return copy of this cache spec but with updated expiry policy.
   */
  public CacheSpec<K, V> withExpiryPolicy(ExpiryPolicy<? super K, ? super V> expiryPolicy) {
    return new CacheSpec<>(
        name,
        keyType,
        valueType,
        onHeapEntries,
        onDiskMb,
        expiryPolicy,
        valueSerializer,
        version
    );
  }

  /**
   * Returns a new cache spec with modified value serializer.
   *
   * @param valueSerializer Desired new value serializer
   * @return cache spec (copy of this) with updated value serializer
   */
  public CacheSpec<K, V> withValueSerializer(Serializer<V> valueSerializer) {
    return new CacheSpec<>(
        name,
        keyType,
        valueType,
        onHeapEntries,
        onDiskMb,
        expiryPolicy,
        valueSerializer,
        version
    );
  }

  /**
   * Returns a new cache spec with modified version.
   *
   * @param version Desired version
   * @return cache spec (copy of this) with updated version
   */
  public CacheSpec<K, V> withVersion(int version) {
    // Changing the version causes any persisted data stored under another version to be wiped the
    // next time the cache is created.
    return new CacheSpec<>(
        name,
        keyType,
        valueType,
        onHeapEntries,
        onDiskMb,
        expiryPolicy,
        valueSerializer,
        version
    );
  }

}

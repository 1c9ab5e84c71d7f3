package com.obvavik.base.cache;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.util.ISO8601;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.Supplier;

import org.ehcache.Cache;
import org.ehcache.config.CacheRuntimeConfiguration;
import org.ehcache.config.ResourcePool;
import org.ehcache.config.ResourcePools;
import org.ehcache.config.ResourceType;
import org.ehcache.config.ResourceUnit;
import org.ehcache.config.SizedResourcePool;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;
import org.ehcache.expiry.ExpiryPolicy;
import org.jspecify.annotations.Nullable;

/**
 * Utility class to print information about a cache.
 */
public final class CachePrinter {

  /**
   * Prevent creating a utility class.
   */
  private CachePrinter() {
    // utility class
  }

  public static void print(String name, Cache<?,?> cache, OutputPrinter out) {
    out.startObject("cache");
    out.field("name", name);
    // The entry count and statistics are looked up by name through CacheProvider, not taken from
    // the cache argument, so the name must match a registered cache.
    out.field("size", CacheProvider.entryCount(name));
    print(CacheProvider.cacheStatistics(name), out);
    print(cache.getRuntimeConfiguration(), out);
    out.endObject();
  }

  /**
   * Print a cache metadata store.
   *
   * @param name  the name of the cache
   * @param metadataStore The caches metadata store
   * @param expiryPolicy  The expiry policy used by the cache
   * @param out           The writer to write to
   */
  public static void print(String name, CacheMetadataStore<?> metadataStore,

                           ExpiryPolicy<?, ?> expiryPolicy, OutputPrinter out) {
    out.startObject("metadata");
    out.field("name", name);
    out.startCollection("entries");
    for (Map.Entry<?, CacheEntryMetadata> entry : metadataStore.asMap().entrySet()) {
      CacheEntryMetadata metadata = entry.getValue();
      Instant expiresAt = computeExpiresAt(metadata, expiryPolicy);
      boolean hasExpired = hasExpired(expiresAt);

      out.startObject("entry");
      out.field("key", entry.getKey().toString());
      out.field("created", ISO8601.DATETIME.format(entry.getValue().getCreatedAt().toEpochMilli()));
      out.field("last-accessed", ISO8601.DATETIME.format(entry.getValue().getLastAccessedAt().toEpochMilli()));
      out.field("hit-count", entry.getValue().getHitCount());
      out.field("has-expired", hasExpired);
      // "never" is printed when no finite deadline can be computed for the entry.
      out.field("expires", expiresAt != null ? expiresAt.toString() : "never");
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * Print the statistics for a cache.
   *
   * @param statistics The statistics of a cache
   * @param out        The writer to write to
   */
  public static void print(CacheStatistics statistics, OutputPrinter out) {
    out.startObject("statistics");
    out.field("evictions", statistics.getCacheEvictions());
    out.field("expirations", statistics.getCacheExpirations());
    out.field("hits", statistics.getCacheHits());
    out.field("misses", statistics.getCacheMisses());
    out.field("gets", statistics.getCacheGets());
    out.field("puts", statistics.getCachePuts());
    out.field("removals", statistics.getCacheRemovals());
    out.field("hit-percentage", statistics.getCacheHitPercentage() + "%");
    out.field("miss-percentage", statistics.getCacheMissPercentage() + "%");

    // Print details on each tier if there are any
    Map<String, TierStatistics> tierStatistics = statistics.getTierStatistics();
    for (Map.Entry<String, TierStatistics> tier : tierStatistics.entrySet()){
      TierStatistics stats = tier.getValue();
      // Each tier's object is named after its lower-cased tier name.
      out.startObject(tier.getKey().toLowerCase());
      out.field("allocated-byte-size", stats.getAllocatedByteSize());
      out.field("occupied-byte-size", stats.getOccupiedByteSize());
      out.field("evictions", stats.getEvictions());
      out.field("expirations", stats.getExpirations());
      out.field("hits", stats.getHits());
      out.field("misses", stats.getMisses());
      out.field("puts", stats.getPuts());
      out.field("removals", stats.getRemovals());
      out.field("mappings", stats.getMappings());
      out.endObject();
    }
    out.endObject();
  }

  /**
   * Print details on the configuration of a cache.
   *
   * @param config The cache config
   * @param out    The writer to write to
   */
  public static void print(CacheRuntimeConfiguration<?,?> config, OutputPrinter out) {
    out.startObject("configuration");

    out.field("key-type", config.getKeyType().getSimpleName());
    out.field("value-type", config.getValueType().getSimpleName());

    // pools
    boolean serializationRequired = false;
    ResourcePools pools = config.getResourcePools();
    for (ResourceType<?> type : pools.getResourceTypeSet()) {
      ResourcePool pool = pools.getPoolForResource(type);
      assert pool != null;
      // Tier keys are lower-cased resource type names. Only sized pools report size and unit, and
      // only memory units add a byte count.
      out.startObject(type.toString().toLowerCase());
      out.field("persistent", pool.isPersistent());
      // For a memory unit, "size-in-bytes" converts the pool size, for example 10 MB gives
      // 10485760.
      if (pool instanceof SizedResourcePool sizedPool) {
        out.field("size", sizedPool.getSize());
        out.field("unit", sizedPool.getUnit().toString());
        ResourceUnit unit = sizedPool.getUnit();
        if (unit instanceof MemoryUnit memoryUnit) {
          out.field("size-in-bytes", memoryUnit.toBytes(sizedPool.getSize()));
        }
      }
      out.endObject();
      // Serialization is marked as required if any configured tier requires it.
      if (type.requiresSerialization()) serializationRequired = true;
    }
    out.startObject("serialization");
    out.field("required", serializationRequired);
    out.field("serializable-key", isSerializable(config.getKeyType()));
    out.field("serializable-value", isSerializable(config.getValueType()));
    out.field("is-element", isCacheElement(config.getValueType()));
    out.endObject();

    // Cache expiry
    @SuppressWarnings("unchecked")
    ExpiryPolicy<Object, Object> expiryPolicy = (ExpiryPolicy<Object, Object>) config.getExpiryPolicy();
    Duration creation = safeExpiryForCreation(expiryPolicy);
    Duration access   = safeExpiryForAccess(expiryPolicy);
    Duration update   = safeExpiryForUpdate(expiryPolicy);
    // Eternal requires creation expiry to be infinite; access and update may also be null, which
    // for these callbacks means "leave the current expiry unchanged".
    boolean eternal = isInfinite(creation) && isInfiniteOrNull(access) && isInfiniteOrNull(update);
    out.startObject("expiry-policy");
    out.field("name", formatExpiryPolicy(expiryPolicy, creation, access));
    out.field("eternal", eternal);

    print(out, "on-creation", creation);
    print(out, "on-access", access);
    print(out, "on-update", update);

    out.endObject();

    out.endObject();
  }

  private static void print(OutputPrinter out, String name, @Nullable Duration duration) {
    out.startObject(name);
    out.field("duration", formatExpiryDuration(duration));
    // Null and infinite durations carry no value or unit, only the "duration" label written above.
    if (!isInfiniteOrNull(duration)) {
      TimeAmount timeAmount = formatAsLargestWholeUnit(duration);
      out.field("value", timeAmount.value());
      out.field("unit", timeAmount.unit());
    }
    out.endObject();
  }

  /**
   * Returns null when the entry never expires, either because there is no finite TTL or because an
   * access-based expiry is infinite.
   */
  private static @Nullable Instant computeExpiresAt(CacheEntryMetadata metadata, ExpiryPolicy<?, ?> expiryPolicy) {
    @SuppressWarnings("unchecked")
    Duration creation = safeExpiryForCreation(expiryPolicy);
    Duration access   = safeExpiryForAccess((ExpiryPolicy<Object, Object>) expiryPolicy);

    Instant createdAt = metadata.getCreatedAt();
    Instant lastAccessedAt = metadata.getLastAccessedAt();
    Instant expiresAt = applyExpiry(createdAt, creation);

    // Note: no idea if the policy changes over time, so account for TTI/TTL whichever expires last.
    if (access != null && metadata.getHitCount() > 0 ) {
      Instant accessExpiry = applyExpiry(lastAccessedAt, access);
      expiresAt = laterOf(expiresAt, accessExpiry);
    }

    return expiresAt;
  }

  /** Has this entry expired after the timeout period? */
  private static boolean hasExpired(@Nullable Instant expiresAt) {
    // An entry whose deadline equals the current instant already counts as expired. A null
    // deadline never expires.
    return (expiresAt!= null && !expiresAt.isAfter(Instant.now()));
  }

  private static @Nullable Instant applyExpiry(Instant baseTime, @Nullable Duration duration) {
    if (duration == null || isInfinite(duration)) return null;
    return baseTime.plus(duration);
  }

  private static @Nullable Instant laterOf(@Nullable Instant a, @Nullable Instant b) {
    // Null means "never expires", so if either deadline is infinite the combined result is also
    // infinite rather than the finite one.
    if (a == null || b == null) return null;
    return a.isAfter(b) ? a : b;
  }

  private static boolean isInfinite(@Nullable Duration d) {
    return ExpiryPolicy.INFINITE.equals(d);
  }

  private static boolean isInfiniteOrNull(@Nullable Duration d) {
    return d == null || ExpiryPolicy.INFINITE.equals(d);
  }

  /**
   * Creates a human-friendly expiry policy name.
   * E.g. "TTI of 1 minute", "TTL of 1 hour" or the ExpiryPolicy's toString() fallback
   */
  private static String formatExpiryPolicy(@Nullable ExpiryPolicy<?, ?> policy,
                                           @Nullable Duration creation,
                                           @Nullable Duration access) {
    // A null policy prints as "none". Every other path starts from the policy's toString().
    if (policy == null) return "none";

    String name = policy.toString();

    // Try to recover an effective TTL from creation-only policies
    if (name.startsWith("TTL of") && creation != null && isInfiniteOrNull(access)) {
      return "TTL of " + formatAsLargestWholeUnit(creation);
    }

    // Try to recover TTI if creation==access (common Ehcache-style TTI)
    if (name.startsWith("TTI of") && access != null && access.equals(creation)) {
      return "TTI of " + formatAsLargestWholeUnit(access);
    }

    // Fallback to the policy's own label (covers custom policies)
    return name;
  }

  private static String formatExpiryDuration(@Nullable Duration d) {
    // Null here means the policy gave no duration or its probe threw. This is distinct from
    // "infinite" and "zero".
    if (d == null) return "none";
    if (ExpiryPolicy.INFINITE.equals(d)) return "infinite";
    if (Duration.ZERO.equals(d)) return "zero";
    return d.toString();
  }

  /**
   * Safely extracts expiry info from a cache's expiry policy.
   */
  private static @Nullable Duration safeExpiryForCreation(ExpiryPolicy<?, ?> policy) {
    // The policy is probed with null key and value, so a policy that dereferences them throws.
    // Such a failure is reported as "none" instead of aborting the whole printout.
    try {
      return policy.getExpiryForCreation(null, null);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  private static @Nullable Duration safeExpiryForAccess(ExpiryPolicy<Object, Object> policy) {
    try {
      Supplier<?> valueSupplier = () -> null;
      return policy.getExpiryForAccess(null, valueSupplier);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  private static @Nullable Duration safeExpiryForUpdate(ExpiryPolicy<Object, Object> policy) {
    try {
      Supplier<Object> oldValueSupplier = () -> null;
      return policy.getExpiryForUpdate(null, oldValueSupplier, null);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /**
   * Checks if the specified class is serializable.
   *
   * @param type The class type
   * @return True if it is a {@link Serializable};
   *         False otherwise.
   */
  private static boolean isSerializable(Class<?> type) {
    return Serializable.class.isAssignableFrom(type);
  }

  /**
   * Check if the specified class extends {@link CacheElement}.
   *
   * @param type The class type
   * @return True if it is a {@link CacheElement};
   *         False otherwise.
   */
  private static boolean isCacheElement(Class<?> type) {
    return CacheElement.class.isAssignableFrom(type);
  }

  private record TimeAmount(long value, String unit) {
    @Override
    public String toString() {
      return value + " " + unit;
    }
  }

  /**
   * Pick the largest whole unit.
   * E.g. 7200s -> "2 hours".
   */
  private static TimeAmount formatAsLargestWholeUnit(Duration d) {
    // Zero is handled first so it reports "0 seconds" rather than falling into the day test, which
    // zero would satisfy.
    if (d.isZero()) return new TimeAmount(0, "seconds");

    long seconds = d.getSeconds();
    int nanos = d.getNano();

    // Durations with a fractional second (cheap checks)
    if (nanos != 0) {
      long millis = d.toMillis();
      if (d.equals(java.time.Duration.ofMillis(millis))) {
        return new TimeAmount(millis, pluralize("millisecond", millis));
      }
      long micros = d.toNanos() / 1_000L;
      if (d.toNanos() % 1_000L == 0L) {
        return new TimeAmount(micros, pluralize("microsecond", micros));
      }
      // toNanos throws ArithmeticException for durations beyond about 292 years of nanoseconds;
      // only fractional durations reach these calls.
      long ns = d.toNanos();
      return new TimeAmount(ns, pluralize("nanosecond", ns));
    }

    // Whole-second durations
    long absSeconds = Math.abs(seconds);
    if (absSeconds % 86_400L == 0L) {
      long days = seconds / 86_400L;
      return new TimeAmount(days, pluralize("day", days));
    }
    if (absSeconds % 3_600L == 0L) {
      long hours = seconds / 3_600L;
      return new TimeAmount(hours, pluralize("hour", hours));
    }
    if (absSeconds % 60L == 0L) {
      long minutes = seconds / 60L;
      return new TimeAmount(minutes, pluralize("minute", minutes));
    }
    return new TimeAmount(seconds, pluralize("second", seconds));
  }

  private static String pluralize(String singular, long value) {
    // Only a magnitude of exactly 1 is singular, so 0 and -2 get the plural form.
    return Math.abs(value) == 1 ? singular : singular + "s";
  }
}

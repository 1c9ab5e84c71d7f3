package com.obvavik.base.cache;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.StateTransitionException;
import org.ehcache.Status;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.Configuration;
import org.ehcache.config.ResourceType;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.EhcacheManager;
import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;
import org.ehcache.event.EventFiring;
import org.ehcache.event.EventOrdering;
import org.ehcache.event.EventType;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.config.persistence.DefaultPersistenceConfiguration;
import org.ehcache.spi.service.ServiceCreationConfiguration;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry-point / registry for declaring caches and creating them on demand.
 */
public final class CacheProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheProvider.class);

  /**
   * Centralized bookkeeping for per-cache metadata stores, keyed by Ehcache alias.
   */
  @SuppressWarnings("rawtypes")
  private static final ConcurrentMap<String, CacheMetadataStore<?>> METADATA_STORES = new ConcurrentHashMap();

  private static final ConcurrentHashMap<String, Object> CACHE_CREATION_LOCKS = new ConcurrentHashMap();

  private static final String CACHE_VERSIONS_DIRECTORY = "versions";
  private static final int MAX_METADATA_ENTRIES = 100;

  private static final long DEFAULT_CACHE_CAPACITY_MB = 16384L;
  private static final long MIN_CACHE_CAPACITY_MB = 1024;
  private static volatile long cacheDiskSizeMB = -1L;

  /**
   * Holds the lazily initialised cache runtime (manager + statistics). Synchronisation ensures
   * a single runtime instance per JVM.
   */
  private static @Nullable CacheRuntime runtime;

  /**
   * Pairs the cache manager with the statistics service used by the application.
   *
   * @param manager The underlying cache manager.
   * @param statistics Statistics service associated with the cache manager.
   */
  private record CacheRuntime(CacheManager manager, StatisticsService statistics) {
  }

  /**
   * Raw cache handle together with its configured key and value types.
   */
  public record RawCache(Cache<Object, Object> cache, Class<?> keyType, Class<?> valueType) { }

  /**
   * Private constructor to prevent instantiation.
   */
  private CacheProvider() { }

  /** Lazily initialise the shared Ehcache runtime.
  * Returns the existing runtime if already set, otherwise
  * creates a new one, thread-safe via synchronized
  *
   * @return The CacheRuntime object holding ehCache CacheManager and StatisticsService.
   */
  private static CacheRuntime runtime() {
    // Do a quick check to see if we have already built this
    CacheRuntime existing = runtime;
    // The unsynchronised read is only a fast path; the field is not volatile, so the locked
    // re-check below is what guarantees a single runtime.
    if (existing != null) {
      return existing;
    }
    // lazily create (thread safe) synchronized block
    synchronized (CacheProvider.class) {
      // Double check it was not made while we waited for a lock
      existing = runtime;
      // A second thread that waited on the lock sees the runtime the first one built and returns
      // it instead of creating another manager.
      if (existing == null) {
        // nope, go ahead and create it
        existing = buildCacheRuntime();
        runtime = existing;
      }
      return existing;
    }
  }

  /**
   * Returns the cache manager of the one eHCache object being used.
   * This is the object that is configured with the persistence settings.
   *
   * @return The Ehcache configured by this CacheProvider
   */
  public static CacheManager manager() {
    return runtime().manager();
  }

  /**
   * Returns the global disk allocation for caches (in megabytes).
   * Tries to retrieve value from global settings; default to 16GB of allocated ehCache disk space
   * unless the setting has been overridden in GlobalSettings and min to 1GB of allocated space.
   * Successive calls will return the cached value without consulting GlobalSettings again.
   *
   * @return the maximum disk size for caches in MB, guaranteed to be >= MIN_CACHE_CAPACITY_MB.
   */
  public static long getMaxCacheDiskSizeMB() {
    // thread safe due to volatile
    long value = cacheDiskSizeMB;
    // -1 marks the value as not yet resolved; once set it is always at least
    // MIN_CACHE_CAPACITY_MB, so the sentinel can never be stored again.
    if (value == -1L) {
      synchronized (CacheProvider.class) {
        // last check before making an assignment
        // because another thread already made one while
        // we waited for the lock
        value = cacheDiskSizeMB;
        if (value == -1L) {
          value = GlobalSettings.getLong("cacheDiskSize", DEFAULT_CACHE_CAPACITY_MB);
          if (value < MIN_CACHE_CAPACITY_MB){
            value = MIN_CACHE_CAPACITY_MB;
            LOGGER.warn("Disk space allocated for cache is too small, using minimum of {}MB instead.",
                MIN_CACHE_CAPACITY_MB);
          } else if (value > DEFAULT_CACHE_CAPACITY_MB * 1024) {
            LOGGER.warn("Disk space allocated for cache is probably too large!");
          }
          // Store global disk space available to cache
          cacheDiskSizeMB = value;
        }
      }
    }
    return value;
  }

  /**
   * Returns the statistics service associated with the one eHCache object being used.
   *
   * @return The StatisticsService associated with the Ehcache CacheManager by this class
   */
  public static StatisticsService statisticsService() {
    return runtime().statistics();
  }

  /**
   * Collects all of the stat counters for a specific alias.
   *
   * @param alias Cache identifier
   * @return cache statistics for the specified cache.
   * @throws NullPointerException if given a null alias
   */
  public static CacheStatistics cacheStatistics(String alias) {
    Objects.requireNonNull(alias);
    StatisticsService s = statisticsService();
    return s.getCacheStatistics(alias);
  }

  /**
   * Exposes the configured cache aliases.
   *
   * @return Set of cache names registered with the manager.
   */
  public static Set<String> cacheNames() {
    return manager().getRuntimeConfiguration().getCacheConfigurations().keySet();
  }

  /**
   * Returns the last-known entry count for a cache alias using in-memory counters.
   *
   * @param alias cache alias
   * @return last-known count of cache entries, or -1 if unknown
   */
  public static long entryCount(String alias) {
    return EntryCountListener.getCount(alias);
  }

  /**
   * Returns an existing cache matching {@code spec} or creates one if it does not exist yet.
   * <p>
   * When an existing persisted cache uses an incompatible store format (e.g. persisted key type
   * does not match configured key type), the persisted data for that cache is wiped and the cache
   * is created fresh. If the persistent cache cannot be created, an in-memory cache is used instead.
   *
   * @param spec cache specification
   * @param <K> key type
   * @param <V> value type
   * @return initialized cache
   */
  public static <K, V> Cache<K, V> getOrCreateCache(CacheSpec<K, V> spec) {
    Objects.requireNonNull(spec);
    CacheManager manager = manager();
    final String alias = spec.name();

    // Fast path: cache already exists in manager
    Cache<K, V> existing = manager.getCache(alias, spec.keyType(), spec.valueType());
    if (existing != null) {
      return existing;
    }

    // Serialize creation per alias to avoid concurrent creation collisions
    Object lock = lockFor(alias);
    // Per-alias locks let different caches be created in parallel while two threads asking for the
    // same alias cannot both call createCache.
    synchronized (lock) {
      // Re-check inside lock
      existing = manager.getCache(alias, spec.keyType(), spec.valueType());
      if (existing != null) {
        return existing;
      }
      long cacheDiskSize = getMaxCacheDiskSizeMB();
      // Scales the spec's share against the 16384 MB default, e.g. a spec asking 1024 MB with a
      // 32768 MB global allocation gets 1024 * 32768 / 16384 = 2048 MB; with the 1024 MB minimum
      // it gets 64 MB. The multiply happens first so small specs are not truncated to zero by
      // integer division.
      long actualOnDiskMb = spec.onDiskMb() * cacheDiskSize / DEFAULT_CACHE_CAPACITY_MB;
      LOGGER.debug("Cache {} will use {} MB of disk space", alias, actualOnDiskMb);
      // The version check must run before createCache, because once the cache is created its
      // persisted files are open and can no longer be removed safely.
      if (isStoreVersionMismatch(spec)) {
        LOGGER.info(
                "Cache '{}' version mismatch detected; expected {}, found {}. Clearing persisted state before initialization.",
                alias, spec.version(), readStoredCacheVersion(alias));
        // Clearing removes the cache from the manager, resets counters and metadata, and deletes
        // both the data directories and the version file.
        clearPersistedStateForVersionMismatch(alias);
      }

      try {
        Cache<K, V> cache = createCache(alias, buildPersistentConfig(spec, actualOnDiskMb));
        // The version file is written only after a successful persistent creation, so a failed
        // attempt never records a version for data that was not built.
        writeStoredCacheVersion(alias, spec.version());
        return cache;
      } catch (RuntimeException ex) {
        LOGGER.error("Persistent cache '{}' failed to initialize, falling back to in-memory cache", alias, ex);
        // Removal is attempted because a half-created cache may still be registered under the
        // alias, which would make the fallback createCache fail.
        try { manager.removeCache(alias); } catch (Exception ignored) {}
        // The version file is deleted so the in-memory cache leaves no version on disk, and the
        // next run does not compare against a store that was not used.
        deleteStoredCacheVersion(alias);
        // If this fallback also throws, the exception propagates to the caller.
        return createCache(alias, buildFallbackConfig(spec));
      }
    }
  }

  /**
   * Build a persistent cache configuration with heap + disk tiers.
   *
   * @param spec the cache spec that defines the cache to be built
   * @param actualOnDiskMb the amount of disk space used for this ehCache.
   * @return complete CacheConfiguration object based on the CacheSpec provided to this method.
   * @param <K> key type for the cache (i.e. the key used to retrieve from the cache
   * @param <V> value type for the cache
   */
  private static <K, V> CacheConfiguration<K, V> buildPersistentConfig(
      CacheSpec<K, V> spec,
      long actualOnDiskMb) {
    CacheConfigurationBuilder<K, V> builder =
        CacheConfigurationBuilder.newCacheConfigurationBuilder(
            spec.keyType(),
            spec.valueType(),
            ResourcePoolsBuilder.newResourcePoolsBuilder()
                .heap(spec.onHeapEntries(), EntryUnit.ENTRIES)
                .disk(actualOnDiskMb, MemoryUnit.MB, true)
        ).withExpiry(spec.expiryPolicy());

    if (spec.valueSerializer() != null) {
      builder = builder.withValueSerializer(spec.valueSerializer());
    }
    return builder.build();
  }

  /**
   * Build an in-memory cache configuration used as a fallback when persistence fails.
   *
   * @param spec the cache spec that defines the cache to be built
   * @return complete CacheConfiguration object based on the CacheSpec provided to this method.
   * @param <K> key type for the cache (i.e. the key used to retrieve from the cache
   * @param <V> value type for the cache
   */
  private static <K, V> CacheConfiguration<K, V> buildFallbackConfig(CacheSpec<K, V> spec) {
    CacheConfigurationBuilder<K, V> builder =
        CacheConfigurationBuilder.newCacheConfigurationBuilder(
            spec.keyType(),
            spec.valueType(),
            ResourcePoolsBuilder.newResourcePoolsBuilder()
                .heap(spec.onHeapEntries(), EntryUnit.ENTRIES)
        ).withExpiry(spec.expiryPolicy());

    if (spec.valueSerializer() != null) {
      builder = builder.withValueSerializer(spec.valueSerializer());
    }
    return builder.build();
  }

  /**
   * Ensures that a metadata store will always exist for a given cache name and returns it.
   * If the store does not already exist, a new one is created (atomically, thread-safe).
   *
   * @param name Cache name
   * @return The store for the given cache, never null.
   * @throws NullPointerException if given a null name.
   */
  @SuppressWarnings("unchecked")
  static CacheMetadataStore<Object> ensureCacheMetadataStore(String name) {
    Objects.requireNonNull(name);
    return (CacheMetadataStore<Object>) METADATA_STORES.computeIfAbsent(
        name,
        k -> new CacheMetadataStore<>(MAX_METADATA_ENTRIES)
    );
  }

  /**
   * Returns the shared metadata store for the provided cache name, or null if the cache metadata
   * store has not been found.
   *
   * @param name cache alias
   * @return metadata store associated with the cache or null if not present.
   * @throws NullPointerException if given a null name
   */
  @SuppressWarnings("unchecked")
  public static @Nullable CacheMetadataStore<Object> getCacheMetadataStore(String name) {
    Objects.requireNonNull(name);
    return (CacheMetadataStore<Object>) METADATA_STORES.get(name);
  }


  /**
   * Find and return the ExpiryPolicy for the Cache with the given name.
   * Returns null if no such cache exists
   *
   * @param name Cache name
   * @return the relevant ExpiryPolicy or null if no such cache exists
   * @throws NullPointerException if given a null name.
   */
  @SuppressWarnings("unchecked")
  public static @Nullable ExpiryPolicy<Object, Object> getExpiryPolicy(String name) {
    Objects.requireNonNull(name);
    CacheManager manager = manager();
    CacheConfiguration<?,?> config = manager.getRuntimeConfiguration().getCacheConfigurations().get(name);
    if (config == null){
      return null;
    }
    return (ExpiryPolicy<Object, Object>) config.getExpiryPolicy();
  }

  /**
   * Clears the cache with the given name.
   * @param name The name of the cache.
   * @return True if successful (i.e. a cache with that name was found).
   */
  public static synchronized boolean clearCache(String name) {
    CacheProvider.RawCache rawCache = getRawCache(name);
    if(rawCache == null) {
      return false;
    }
    rawCache.cache().clear();
    EntryCountListener.setCount(name, 0L);
    CacheProvider.ensureCacheMetadataStore(name).clear();
    return true;
  }

  /**
   * Returns the raw Ehcache handle for a cache in an unchecked form.
   *
   * @param name cache alias
   * @return raw cache handle or null if the cache does not exist
   * @throws NullPointerException if given a null name.
   */
  @SuppressWarnings("unchecked")
  public static @Nullable RawCache getRawCache(String name) {
    Objects.requireNonNull(name);
    // get the manager for the entire eHCache
    CacheManager manager = manager();
    // See if there is a configuration for the cache name given
    CacheConfiguration<?,?> config = manager.getRuntimeConfiguration().getCacheConfigurations().get(name);
    if (config == null){
      // no such cache
      return null;
    }
    // Get the key and value type from the configuration
    Class<?> keyType = config.getKeyType();
    Class<?> valueType = config.getValueType();
    // Use them to get the actual Ehcache object named on the cache manager
    Cache<?,?> cache = manager.getCache(name, keyType, valueType);
    if (cache == null){
      // no such cache
      return null;
    }
    // this allows the user to extract the cache with the original key and value types
    return new RawCache((Cache<Object, Object>) cache, keyType, valueType);
  }

  /**
   * Returns the resolved Ehcache persistence directory root.
   *
   * @return persistence directory on disk
   */
  public static Path getPersistenceDirectory() {
    // The root depends on the context path, so the same alias maps to different files under
    // different deployments.
    return Path.of(Settings.getContextPath(), "WEB-INF", "state", "cache", "ehcache");
  }

  /**
   * Releases Ehcache runtime resources held statically by the provider.
   * <p>
   * Intended for application shutdown or test teardown when a new runtime
   * should be built on the next use.
   */
  public static void shutdown() {
    // Clearing the locks and metadata stores and nulling runtime means the next call to runtime()
    // builds a fresh manager and caches must be recreated.
    CacheRuntime s = runtime;
    if (s == null) return;
    CacheManager mgr = s.manager();
    // close is only called on an AVAILABLE manager, so calling shutdown twice or after a failed
    // init does not try to close it again.
    if (mgr.getStatus() == Status.AVAILABLE) mgr.close();
    METADATA_STORES.clear();
    CACHE_CREATION_LOCKS.clear();
    runtime = null;
  }

  /**
   * Returns the init lock for an alias.
   * @param alias cache alias
   * @return lock object
   */
  private static Object lockFor(String alias) {
    return CACHE_CREATION_LOCKS.computeIfAbsent(alias, k -> new Object());
  }

  /**
   * Creates the persistent Ehcache runtime (CacheManager + StatisticsService).
   *
   * @return cache runtime
   */
  private static CacheRuntime buildCacheRuntime() {
    Path root = getPersistenceDirectory();
    try {
      Files.createDirectories(root);
      Files.createDirectories(getCacheVersionsDirectory());
      // Checked up front so an unwritable root fails here with a clear message rather than later
      // inside Ehcache.
      if (!Files.isWritable(root)) {
        throw new IllegalStateException("Cache persistence directory is not writable: " + root);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to prepare cache persistence directory: " + root, ex);
    }

    // Build an uninitialised manager only to obtain a configuration with the persistence service,
    // which is then used to create the actual manager together with the statistics service
    Configuration configuration = CacheManagerBuilder.newCacheManagerBuilder()
        .with(CacheManagerBuilder.persistence(root.toFile()))
        .build(false).getRuntimeConfiguration();
    // Set up EhCache statistics service
    StatisticsService statistics = new DefaultStatisticsService();
    // Build the cache manager
    CacheManager manager = new EhcacheManager(
            configuration,
            List.of(statistics)
    );
    // Initialising the manager takes hold of the persistence directory; it must happen before any
    // cache is created.
    manager.init();
    LOGGER.info("Ehcache manager initialized");
    return new CacheRuntime(manager, statistics);
  }

  /**
   * Creates a new cache to be managed by the CacheManager.
   * Can be used to create either a persistent cache (written to disk for use in future application runs)
   * or an in-memory cache
   *
   * @param name The id for the new cache.
   * @param config Cache configuration... includes expiry policy details and other config info.
   * @param <K> The key type for the new cache to be created.
   * @param <V> The value type for the new cache to be created.
   * @return An Ehcache with the declared key and value types.
   */
  private static <K, V> Cache<K, V> createCache(
          String name, CacheConfiguration<K, V> config) {
    CacheManager manager = manager();

    Cache<K, V> cache;
    try {
      cache = initializeCache(
              manager,
              name,
              config,
              statisticsService()
      );
    } catch (Exception ex) {
      // Only an incompatible persisted store is cleaned up and retried; anything else is rethrown
      if (!looksLikeIncompatiblePersistedStore(ex)) {
        throw ex;
      }
      LOGGER.warn("Persistent cache '{}' failed to initialize, will attempt clean up due to {}", name, getRootCause(ex).getMessage());

      try {
        LOGGER.warn("Removing cache '{}' before clean up", name);
        manager.removeCache(name);
      } catch (Exception removeEx) {
        LOGGER.warn("Failed to remove cache '{}' from manager before cleanup", name, removeEx);
      }

      try {
        LOGGER.warn("Attempting to delete persisted data for cache '{}'...", name);
        // Deletion failures are logged rather than thrown so the retry below still runs; if the
        // retry fails, that exception is the one propagated.
        deletePersistedCacheDirectory(name);
      } catch (Exception deleteEx) {
        LOGGER.warn("Failed to delete persisted data for cache '{}'", name, deleteEx);
      }

      deleteStoredCacheVersion(name);

      // There is only one retry; a second failure is not caught here.
      cache = initializeCache(
              manager,
              name,
              config,
              statisticsService()
      );
    }
    return cache;
  }

  /**
   * Creates the Ehcache instance and attaches the required listeners.
   */
  private static <K, V> Cache<K, V> initializeCache(
      CacheManager manager,
      String alias,
      CacheConfiguration<K, V> config,
      StatisticsService statistics){
    Cache<K, V> cache = manager.createCache(alias, config);
    attachCounter(alias, cache, config, statistics);
    attachMetadata(alias, cache);
    return cache;
  }

  /**
   * @param ex an exception
   * @return the most deeply nested exception in a nested stack of exceptions
   */
  private static Throwable getRootCause(Throwable ex) {
    Throwable cause = ex;
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    return cause;
  }

  /**
   * Checks whether a failure, or any of its causes, indicates that the persisted store
   * is incompatible with the current configuration: either a persisted key type mismatch
   * or a deserialization problem.
   * @param t Throwable for which the setup of the ehCache objects failed.
   * @return True if the failure looks like it was caused by incompatible persisted ehCache data.
   */
  private static boolean looksLikeIncompatiblePersistedStore(Throwable t) {
    Throwable cur = t;
    while (cur != null) {
      // Does the exception look like type mismatch exception?
      if (cur instanceof StateTransitionException || cur instanceof IllegalStateException) {
        String msg = cur.getMessage();
        // Matching relies on Ehcache's message text for a key type mismatch, so if the wording
        // changes this returns false and the error is rethrown.
        if (msg != null
            && msg.contains("Persisted key type")
            && msg.contains("is not the same as the configured key type")) {
          return true;
        }
      }
      // Does the exception look like a serialization issue?
      if (cur instanceof InvalidClassException
          || cur instanceof StreamCorruptedException
          || cur instanceof ClassNotFoundException) {
        return true;
      }
      cur = cur.getCause();
    }
    return false;
  }

  /**
   * Returns null if no persistence configuration is found.
   *
   * @param configuration Configuration of the EhCache manager
   * @return Path to the directory where cached data will be persisted.
   */
  private static @Nullable Path resolvePersistenceDirectory(Configuration configuration) {
    for (ServiceCreationConfiguration<?, ?> svc : configuration.getServiceCreationConfigurations()) {
      if (svc instanceof DefaultPersistenceConfiguration pc) {
        return pc.getRootDirectory().toPath();
      }
    }
    return null;
  }

  /**
   * @return the versions subdirectory for cache version files.
   */
  private static Path getCacheVersionsDirectory() {
    return getPersistenceDirectory().resolve(CACHE_VERSIONS_DIRECTORY);
  }

  /**
   * Retrieves the version file associated with a particular cache.
   * This file is used to track the version of a cache when it is created.
   * @param alias cache alias
   * @return path to the version file for the given cache
   */
  private static Path getCacheVersionFile(String alias) {
    return getCacheVersionsDirectory().resolve(alias + ".version");
  }

  /**
   * Returns true if the version defined within the CacheSpec is not equal to the version number
   * stored for the cache.
   * @param spec cache spec
   * @return true if there's a version mismatch.
   */
  private static boolean isStoreVersionMismatch(CacheSpec<?, ?> spec) {
    Integer stored = readStoredCacheVersion(spec.name());
    // A missing or unreadable version file is not a mismatch, so caches created before version
    // files existed keep their data.
    return stored != null
            && stored != spec.version();
  }

  /**
   * Removes the cache from the manager, resets its entry count and metadata store,
   * and deletes its persisted files and version file after a version mismatch.
   *
   * @param alias cache alias
   */
  private static void clearPersistedStateForVersionMismatch(String alias) {
    try {
      manager().removeCache(alias);
    } catch (Exception ex) {
      LOGGER.debug("Failed to remove cache '{}' before version cleanup", alias, ex);
    }
    EntryCountListener.setCount(alias, 0L);
    CacheMetadataStore<Object> metadata = CacheProvider.getCacheMetadataStore(alias);
    if (metadata != null) {
      metadata.clear();
    }
    // The finally block removes the version file even when directory deletion throws, so a partial
    // cleanup is not mistaken for a matching version next time.
    try{
      deletePersistedCacheDirectory(alias);
    } finally {
      deleteStoredCacheVersion(alias);
    }
  }

  /**
   * Reads the version of a cache from its version file.
   * Returns null if there is no version file or if its content is empty or not a number.
   * @param alias cache alias
   * @return The version number of a cache (from its version file) or null if missing or invalid.
   * @throws UncheckedIOException if the file cannot be read
   */
  private static @Nullable Integer readStoredCacheVersion(String alias) {
    Path versionFile = getCacheVersionFile(alias);
    if (!Files.isRegularFile(versionFile)) {
      return null;
    }
    try {
      String content = Files.readString(versionFile, StandardCharsets.UTF_8).trim();
      if (content.isEmpty()) {
        return null;
      }
      return Integer.valueOf(content);
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to read cache version for '" + alias + "'", ex);
    } catch (NumberFormatException ex) {
      LOGGER.warn("Invalid cache version file for '{}' at '{}'; treating as missing", alias, versionFile);
      return null;
    }
  }

  /**
   * Writes the version of a cache to its version file atomically.
   * @param alias cache alias
   * @param version the version of the cache being written.
   */
  private static void writeStoredCacheVersion(String alias, int version) {
    Path dir = getCacheVersionsDirectory();
    Path file = getCacheVersionFile(alias);
    // Writing to a temporary file and moving it atomically means readers see either the old
    // version or the new one, never a partly written file.
    Path temp = dir.resolve(alias + ".version.tmp");
    try {
      Files.createDirectories(dir);
      Files.writeString(temp, Integer.toString(version), StandardCharsets.UTF_8);
      Files.move(
              temp,
              file,
              StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE
      );
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to write cache version for '" + alias + "'", ex);
    } finally {
      // Remove the temporary file if it was left behind
      try {
        // After a successful move the temporary file no longer exists, so this only cleans up
        // after a failed write or move.
        Files.deleteIfExists(temp);
      } catch (IOException ignored) { }
    }
  }

  /**
   * Deletes the version file associated with a cache currently being managed by this class.
   * @param alias cache alias
   */
  private static void deleteStoredCacheVersion(String alias) {
    Path file = getCacheVersionFile(alias);
    try {
      Files.deleteIfExists(file);
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to delete cache version for '" + alias + "'", ex);
    }
  }

  /**
   * Wipes the persisted directories of a cache, i.e. those under the "file" folder of the
   * persistence root whose name is the alias, an underscore and a suffix without underscores.
   */
  private static void deletePersistedCacheDirectory(String alias) {
    CacheManager manager = manager();
    Path root = resolvePersistenceDirectory(manager.getRuntimeConfiguration());
    if (root == null || !Files.isDirectory(root)) {
      LOGGER.warn("No persistence root configured; skipping persisted cleanup for cache '{}'", alias);
      return;
    }
    String prefix = alias + "_";
    boolean deletedAny = false;

    // Ehcache keeps each cache's data in a directory under "file" named with the alias and an
    // underscore, e.g. "users_" followed by more text. A missing "file" directory makes Files.list
    // throw, which is reported as UncheckedIOException.
    try (var children = Files.list(root.resolve("file"))) {
      for (Path candidate : children.toList()) {
        if (!Files.isDirectory(candidate)) {
          continue;
        }
        String fileName = candidate.getFileName().toString();
        // Remove only directories for THIS cache
        if (fileName.startsWith(prefix) && fileName.indexOf('_', prefix.length()) < 0) {
          LOGGER.warn("Deleting persisted data for cache '{}' at '{}'", alias, candidate);
          wipeDirectory(candidate);
          deletedAny = true;
        }
      }
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to inspect persistence root for cache '" + alias + "': " + root, ex);
    }
    if (!deletedAny) {
      LOGGER.debug("No persisted directory found for cache '{}' under '{}' with prefix '{}'", alias, root, prefix);
    }
  }

  /**
   * Attaches metadata lifecycle listeners to the cache.
   *
   * @param alias cache alias
   * @param cache active cache handle
   */
  private static void attachMetadata(
          String alias,
          Cache<?, ?> cache) {
    CacheMetadataStore<Object> metadataStore = ensureCacheMetadataStore(alias);
    // Register a listener that fires on created, updated, removed, expired, and evicted events
    cache.getRuntimeConfiguration().registerCacheEventListener(
            new MetadataLifecycleListener<>(metadataStore),
            EventOrdering.UNORDERED,
            EventFiring.ASYNCHRONOUS,
            EventType.CREATED,
            EventType.UPDATED,
            EventType.REMOVED,
            EventType.EXPIRED,
            EventType.EVICTED
    );
  }

  /**
   * Attaches an in-memory Ehcache counter listener and seeds its initial value.
   *
   * @param alias cache alias
   * @param cache active cache handle
   * @param cfg cache declaration used for seeding the counter
   * @param statistics statistics service for cache.
   */
  private static void attachCounter(
          String alias,
          Cache<?, ?> cache,
          CacheConfiguration<?, ?> cfg,
          StatisticsService statistics) {
    EntryCountListener<Object, Object> countListener = new EntryCountListener<>(alias);
    cache.getRuntimeConfiguration().registerCacheEventListener(
            countListener, EventOrdering.UNORDERED, EventFiring.ASYNCHRONOUS,
            EventType.CREATED, EventType.REMOVED, EventType.EXPIRED, EventType.EVICTED
    );
    long initialCount = 0L;
    // Only persistent caches can already hold entries when created; for a heap-only cache the
    // count starts at 0.
    boolean persistent = cfg.getResourcePools().getResourceTypeSet().stream()
            .anyMatch(ResourceType::isPersistable);
    if (persistent) {
      for (TierStatistics tierStats : statistics.getCacheStatistics(alias).getTierStatistics().values()) {
        // Mappings of all tiers are added, so an entry held both on heap and on disk may be
        // counted more than once.
        initialCount += tierStats.getMappings();
      }
    }
    // The listener is registered before seeding, so an event firing in between can be overwritten
    // by this set.
    EntryCountListener.setCount(alias, initialCount);
  }

  /**
   * Deletes all files and subdirectories under {@code dir} (depth-first), including {@code dir} itself.
   * No-op if the directory does not exist.
   *
   * @param dir the directory to wipe
   */
  private static void wipeDirectory(Path dir) {
    if (!Files.exists(dir)) {
      return;
    }
    try (Stream<Path> stream = Files.walk(dir)) {
      stream
          .sorted(Comparator.reverseOrder())
          .forEach(path -> {
            try {
              Files.deleteIfExists(path);
            } catch (IOException ex) {
              // The first failing path stops the wipe and leaves the remaining files in place.
              throw new UncheckedIOException("Failed to delete persisted cache path: " + path, ex);
            }
          });
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to wipe persisted cache directory: " + dir, ex);
    }
  }

}

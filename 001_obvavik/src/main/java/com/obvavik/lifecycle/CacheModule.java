package com.obvavik.lifecycle;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.member.ProfilePictureServlet;
import com.obvavik.uri.FetchExternalURIMetadata;
import com.obvavik.url.ExternalFaviconServlet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module that initializes cache infrastructure and persistence paths.
 *
 * <p>On init:
 * <ul>
 *   <li>reloads logback and cleans up legacy EHCache 2 files</li>
 *   <li>creates file cache directory</li>
 *   <li>initializes cache manager and cache specs</li>
 *   <li>initializes account lockout, group state and publication managers</li>
 * </ul>
 *
 * <p>On stop:
 * <ul>
 *   <li>flushes cache data to disk</li>
 * </ul>
 */
public final class CacheModule implements LifeCycleTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(CacheModule.class);

  @Override
  public String name() {
    return "cache";
  }

  /**
   * Initializes cache managers and default cache specs.
   */
  @Override
  public void init(final ServletContext context) {
    // Logging is reloaded first so later steps in this module log with the ObvaVik
    // configuration.
    XLogConfigurator.reload("logback-obvavik.xml");
    // Delete legacy EHCache 2 files
    deleteLegacyEhCacheFiles();

    // Create the 'file' dir before the cache manager is initialized
    createEhCacheFileDirectory();

    // Instantiate the cache manager
    LOGGER.info("Initializing cache");
    // Called only for its side effect of creating the cache manager; the return values of this
    // call and the next are discarded.
    CacheProvider.manager();
    CacheProvider.getMaxCacheDiskSizeMB();

    List<CacheSpec<?,?>> specs = List.of(
        FetchExternalURIMetadata.CACHE_SPEC,
        ExternalFaviconServlet.CACHE_SPEC,
        ProfilePictureServlet.CACHE_SPEC,
        DocumentContentResolver.CACHE_SPEC,
        UserDetailsManager.CACHE_SPEC,
        MembershipCache.CACHE_SPEC
        );

    // Registers every listed cache at startup; getOrCreateCache reuses a cache that already
    // exists.
    for (CacheSpec<?,?> spec : specs) {
      CacheProvider.getOrCreateCache(spec);
    }

    // Remaining subsystems
    AccountLockout.init();
    // These run after the caches exist, in case they use them.
    GroupStateManager.init();
    PublicationManager.init();
  }

  /**
   * Persists cache state to disk when module stops.
   */
  @Override
  public void stop(final ServletContext context) {
    LOGGER.info("Flushing cache to disk");
    // Shutting down the provider is what writes persistent cache content to disk; caches are
    // unusable afterwards.
    CacheProvider.shutdown();
    LOGGER.info("Completed flushing cache to disk");
  }

  /**
   * Creates the {@code file} subdirectory inside the cache persistence location.
   */
  private static void createEhCacheFileDirectory() {
    Path dir = CacheProvider.getPersistenceDirectory().resolve("file");
    try {
      // Must run before CacheProvider.manager() in init. A failure is only logged, so startup
      // continues without the directory.
      Files.createDirectories(dir);
    } catch (IOException ex) {
      LOGGER.warn("Failed to create EHCache 'file' directory", ex);
    }
  }

  /**
   * Removes legacy EHCache 2 persistent store files ({@code *.data} and {@code *.index}).
   */
  private static void deleteLegacyEhCacheFiles() {
    Path root = CacheProvider.getPersistenceDirectory();
    // A missing persistence directory means there is nothing legacy to remove.
    if (root == null || !Files.exists(root)) {
      return;
    }

    // The glob matches only files directly in the root ending in .data or .index; subdirectories
    // such as 'file' are not traversed.
    try (var stream = Files.newDirectoryStream(root, "*.{data,index}")) {
      for (Path file : stream) {
        tryDelete(file);
      }
    } catch (IOException ex) {
      LOGGER.warn("Error checking for legacy EHCache 2 files", ex);
    }
  }

  /**
   * Failures are logged per file so one undeletable file does not stop the others from being
   * removed.
   */
  private static void tryDelete(Path file) {
    try {
      Files.delete(file);
      LOGGER.info("Deleted legacy EHCache 2 file: {}", file.getFileName());
    } catch (IOException ex) {
      LOGGER.warn("Failed to delete legacy EHCache 2 file: {}", file.getFileName(), ex);
    }
  }
}

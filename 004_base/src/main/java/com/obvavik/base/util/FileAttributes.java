package com.obvavik.base.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * File attributes cache, used to store attributes for files.
 */
public final class FileAttributes {

  /**
   * Cache of file attributes keyed by absolute file path.
   */
  private static final Cache<String, CachedAttributes> CACHE =
      Caffeine.newBuilder().maximumSize(500000).expireAfterAccess(1, TimeUnit.HOURS).build();

  /**
   * Constant class.
   */
  private FileAttributes() {
  }

  /**
   * Returns the associated attributes for the file if currently in the cache.
   *
   * @param file The file for which to get the attributes.
   *
   * @return the attributes for this file as a map if they were found, <code>null</code> otherwise.
   */
  public static @Nullable Map<FileAttribute, String> getAttributes(File file) {
    // The absolute path is the key, so two relative File objects that point to the same path share
    // one entry.
    String key = getCacheKey(file);
    CachedAttributes cached = CACHE.getIfPresent(key);
    if (cached != null) {
      // check the version
      if (cached.version == file.lastModified()) {
        // This is the same map instance that was stored, so changes made by a caller are visible
        // to later readers.
        return cached.attributes;
      } else {
        CACHE.invalidate(key);
      }
    }
    return null;
  }

  /**
   * Store the attributes for the file into the cache.
   *
   * @param file       The file for which to get the attributes.
   * @param attributes The attributes to store.
   */
  public static void putAttributes(File file, Map<FileAttribute, String> attributes) {
    String key = getCacheKey(file);
    // The version is read when the map is stored, so a file changed between reading its attributes
    // and storing them is cached with the newer time.
    CachedAttributes cached = new CachedAttributes(file.lastModified(), attributes);
    CACHE.put(key, cached);
  }

  /**
   * Removes the attributes from the cache.
   *
   * @param file The file to remove the attributes for.
   */
  public static void clear(File file) {
    CACHE.invalidate(getCacheKey(file));
  }

  /**
   * Generate the cache key from the file path.
   *
   * @param file to get the cache for
   * @return the key for this file
   */
  private static String getCacheKey(File file) {
    return file.getAbsolutePath();
  }

  /**
   * Wrapper class for storing the attribute in the cache.
   *
   * @param version    - time associated to the attributes (the time the file was last modified)
   *                   - long for efficiency, avoiding boxing
   * @param attributes the attributes for that file
   */
  private record CachedAttributes(long version, Map<FileAttribute, String> attributes) implements Serializable {

    /**
     * A serialVersionUID changes the serialized form when it is edited.
     */
    private static final long serialVersionUID = 20260225L;

  }

}

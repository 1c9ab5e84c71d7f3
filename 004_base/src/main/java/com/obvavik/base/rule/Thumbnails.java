/*
 * Maps a URI id and media type to a thumbnail cache file, and deletes those files. The static
 * initializer sets root to WEB-INF/state/cache/thumbnail under the context path, creating it if
 * needed. When that fails, root stays null, toThumbnailFile returns null and deleteThumbnails does
 * nothing. Ids are split into a directory id / 1000 and a file name id % 1000, so 12345 maps to
 * 12/345.
 */
package com.obvavik.base.rule;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Thumbnails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnails.class);

  private static final int GROUP_BY = 1000;

  private static @Nullable File root;

  static {
    // by default cache in WEB-INF/state/cache
    File webapp = new File(Settings.getContextPath());
    File thumbs = new File(webapp, "WEB-INF/state/cache/thumbnail");
    if (thumbs.exists()) {
      root = thumbs;
    } else if (thumbs.mkdirs()) {
      root = thumbs;
    } else {
      LOGGER.warn("Thumbnail: caching disabled, {} does not exists or no write permission", thumbs);
    }
  }


  private Thumbnails() {}

  public static boolean hasThumbnail(@Nullable String mediatype) {
    return mediatype != null && (mediatype.startsWith("image") || mediatype.equals("application/pdf"));
  }

  public static File notAnImage() {
    return new File(new File(Settings.getContextPath()), "weborganic/display/no-image.png");
  }

  /**
   * Leaves alone any file named no-image.png, such as the placeholder returned by notAnImage.
   */
  public static void delete(@Nullable File thumbnail) {
    if (thumbnail != null && thumbnail.exists() && !thumbnail.getName().equals("no-image.png")) {
      deleteIfExists(thumbnail);
    }
  }

  public static void deleteThumbnails(long uriid, String mediatype) {
    if (root == null || !hasThumbnail(mediatype)) return;
    // get the directory
    String dirname = Long.toString(uriid / GROUP_BY);
    File dir = new File(root, dirname);
    if (!dir.exists()) return;
    // get the file
    final String filename = Long.toString(uriid % GROUP_BY);
    // Matches "345-" or "345.", so every size and padding variant of id 12345 is removed but
    // "3450" is kept.
    File[] thumbnails = dir.listFiles((file, s) ->
        s.startsWith(filename + "-") || s.startsWith(filename + "."));
    if (thumbnails != null) {
      for (File thumbnail : thumbnails) {
        deleteIfExists(thumbnail);
      }
    }
    // all good
    return;
  }

  /**
   * Removes only the size-0 files, with and without padding.
   */
  public static void deleteOldThumbnails(long uriId, String mediatype) {
    File old = toThumbnailFile(uriId, mediatype, 0, false);
    deleteIfExists(old);
    old = toThumbnailFile(uriId, mediatype, 0, true);
    deleteIfExists(old);
  }

  public static @Nullable File toThumbnailFile(long uriid, String mediatype, int size, boolean padding) {
    if (root == null) return null;
    String extension = getExtension(mediatype, padding);
    String dirname = Long.toString(uriid / GROUP_BY);
    String filename = Long.toString(uriid % GROUP_BY);
    // Suffixes stack: for a JPEG with id 12345, size 200 and padding, the file is
    // 12/345-200-padding.png.
    if (size != 0) {
      filename += "-" + size;
    }
    if (padding) {
      filename += "-padding";
    }
    File dir = new File(root, dirname);
    // Creates the group directory even when the caller only wants to delete.
    dir.mkdirs();
    return new File(dir, filename + extension);
  }

  /**
   * SVG and PDF keep .svg and .jpg even with padding; otherwise padding, GIF or PNG give .png, and
   * everything else gives .jpg.
   */
  private static String getExtension(String mediatype, boolean padding) {
    if ("image/svg+xml".equals(mediatype)) {
      return ".svg";
    } else if ("application/pdf".equals(mediatype)) {
      return ".jpg";
    } else if (padding || "image/gif".equals(mediatype) || "image/png".equals(mediatype)) {
      return ".png";
    }
    return ".jpg";
  }

  /**
   * A missing file is ignored silently; other I/O failures are logged, never thrown.
   */
  private static void deleteIfExists(@Nullable File file) {
    if (file != null) {
      Path path = file.toPath();
      try {
        Files.delete(path);
      } catch (NoSuchFileException ignored) {} catch (IOException ex) {
        LOGGER.warn("Failed to delete file: {}", path, ex);
      }
    }
  }

}

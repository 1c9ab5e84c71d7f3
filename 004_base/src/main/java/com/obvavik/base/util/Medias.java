package com.obvavik.base.util;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to get information about media-types.
 *
 * <p>Provides access to a list of media-types and mappings to extension (MIME).
 *
 * <p>If the file extension is unknown, the application/octet-stream is returned.
 *
 * <p>For instance to get the associated media type of a file, simply code:
 * <pre><code>
 * File myFile = new File("length.pdf");
 * String mediaType = Medias.getMediaType(myFile);
 * System.out.println(mediaType); // => Outputs 'application/pdf'
 * </code></pre>
 *
 * <p>The mapping is read from the MIME settings, with a key being the extension, and the value
 * being the associated media type.
 */
public final class Medias {

  /**
   * The default mime type to use if unknown (application/octet-stream).
   */
  public static final String UNKNOWN_MEDIATYPE = "application/octet-stream";

  /**
   * Utility class only.
   */
  private Medias() {
  }

  // static methods ----------------------------------------------------------------

  /**
   * Returns the associated media type for the specified file or <code>null</code> if not found,
   * based on the file extension.
   *
   * @param file Name of the file which extension will be used to detect the media-type.
   *
   * @return 'The associated media type or <code>null</code> if unknown or <code>null</code>.
   */
  public static @Nullable String getMediaType(@Nullable File file) {
    if (file == null) return null;
    int dot = file.getName().lastIndexOf('.');
    // A name with no dot gives null, while a dot with nothing after it looks up an empty
    // extension.
    if (dot < 0) return null;
    // The extension after the last dot is used, so "a.tar.gz" looks up "gz".
    return getMediaType(file.getName().substring(dot + 1).toLowerCase());
  }

  /**
   * Returns the associated media type for the specified file or extension.
   *
   * <p>Unlike {@link #getMediaType(File)}, this method will return the default
   * media type if there is no associated media type.
   *
   * @param file             Name of the file which extension will be used.
   * @param defaultMediaType The default media type if none was found.
   *
   * @return The associated media type.
   */
  public static String getMediaType(File file, String defaultMediaType) {
    String mediaType = getMediaType(file);
    // In practice the default is used only when the file is null or has no extension, since
    // unknown extensions already give application/octet-stream.
    return mediaType != null ? mediaType : defaultMediaType;
  }

  /**
   * Returns the associated media type for the specified path following the extension.
   *
   * @param path The path which extension will be used to detect the media-type.
   *
   * @return The associated media type or <code>null</code> if unknown.
   */
  public static @Nullable String getMediaTypeForPath(String path) {
    int dot = path.lastIndexOf('.');
    if (dot < 0) return null;
    // The last dot anywhere counts, including one in a directory name, such as "dir.v2/file"
    // giving "v2/file".
    return getMediaType(path.substring(dot + 1).toLowerCase());
  }

  /**
   * Returns the media type for the specified extension.
   *
   * @param extension The file extension.
   *
   * @return the associated media type or <code>application/octet-stream</code> if unknown.
   */
  public static String getMediaType(String extension) {
    // The extension is lowercased again here, so direct callers may pass any case.
    return Settings.getString(SettingsFile.MIME, extension.toLowerCase(), UNKNOWN_MEDIATYPE);
  }

  /**
   * Returns <code>true</code> if the associated media type is known as being
   * a text file.
   *
   * <p>This means <code>true</code> if the media type starts with <code>text</code>
   * or ends with <code>xml</code>, <code>javascript</code> or <code>json</code>.
   *
   * @param media The media type to look at.
   *
   * @return <code>true</code> if the media is text;
   *         <code>false</code> otherwise --includes if no media type was provided).
   */
  public static boolean isText(@Nullable String media) {
    if (media == null) return false;
    // The checks are plain prefix and suffix tests, so "application/xml" and "image/svg+xml" both
    // count as text.
    return media.startsWith("text") || media.endsWith("xml") || media.endsWith("javascript") || media.endsWith("json");
  }

}

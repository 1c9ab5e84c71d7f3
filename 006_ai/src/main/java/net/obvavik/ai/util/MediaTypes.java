package net.obvavik.ai.util;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * Media types of files.
 */
public final class MediaTypes {

  /** Types the JDK does not know. */
  private static final Map<String, String> EXTRA = Map.of(
      "md", "text/markdown",
      "psml", "application/vnd.obvavik.psml+xml",
      "json", "application/json",
      "webp", "image/webp",
      "csv", "text/csv",
      "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

  private MediaTypes() {
  }

  /**
   * @param filename The file name.
   *
   * @return The media type for its extension; "application/octet-stream" if unknown.
   */
  public static String forFilename(String filename) {
    int dot = filename.lastIndexOf('.');
    String type = dot >= 0 ? EXTRA.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
    if (type == null) type = URLConnection.guessContentTypeFromName(filename);
    return type != null ? type : "application/octet-stream";
  }

}

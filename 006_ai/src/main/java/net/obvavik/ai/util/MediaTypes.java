package net.obvavik.ai.util;

import java.net.URLConnection;

/**
 * Media types of files.
 */
public final class MediaTypes {

  private MediaTypes() {
  }

  /**
   * @param filename The file name.
   *
   * @return The media type for its extension; "application/octet-stream" if unknown.
   */
  public static String forFilename(String filename) {
    // The JDK looks the type up by extension; a null result, as for an unknown extension, gives
    // octet-stream.
    String type = URLConnection.guessContentTypeFromName(filename);
    return type != null ? type : "application/octet-stream";
  }

}

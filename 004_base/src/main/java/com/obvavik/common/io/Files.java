package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * File helpers.
 */
public final class Files {

  private Files() {}

  /**
   * @return the path of the file relative to the folder, '/'-separated, without leading '/'
   * @throws IOException if the file is not in the folder
   */
  public static String path(File from, File f) throws IOException {
    Path base = from.getCanonicalFile().toPath();
    Path file = f.getCanonicalFile().toPath();
    if (!file.startsWith(base)) throw new IOException("File is not in folder " + from.getName());
    return base.relativize(file).toString().replace(File.separatorChar, '/');
  }

  /**
   * Resolves the relative path against the base, making sure the result is in the base (so that
   * ".." or links in the path cannot reach outside).
   *
   * @throws IOException if the result is outside the base, or canonical paths can't be read
   */
  public static File descendantFile(File base, String relPath) throws IOException {
    File descendant = new File(base, relPath);
    if (!descendant.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath()))
      throw new IOException("Path results in a file outside base folder");
    return descendant;
  }

  /** Copies the content of the file to the stream (left open). */
  public static void copy(File src, OutputStream out) throws IOException {
    java.nio.file.Files.copy(src.toPath(), out);
  }
}

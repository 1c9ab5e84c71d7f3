/*
 * Wraps a file as binary content. The media type is fixed from the file name at construction. The
 * bytes are read on the first request and then cached.
 */
package net.obvavik.ai.prompt;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.obvavik.ai.util.MediaTypes;

import org.jspecify.annotations.Nullable;

/**
 * A concrete implementation for a file.
 */
public class FileContent extends BinaryContent implements Serializable {

  private final File file;
  private final String mediaType;
  /**
   * Transient, so a deserialized instance has no cached bytes and reads the file again on its next
   * getBytes call.
   */
  private transient byte @Nullable [] bytes;

  FileContent(File file) {
    this.file = file;
    this.mediaType = MediaTypes.forFilename(file.getName());
  }

  @Override
  public String mediaType() {
    return this.mediaType;
  }

  public File getFile() {
    return this.file;
  }

  @Override
  public byte[] getBytes() {
    if (this.bytes != null)
      return this.bytes;

    try {
      // Reads the whole file into memory at once. On failure the IOException is rethrown unchecked
      // and the cache stays null, so a later call tries again.
      this.bytes = Files.readAllBytes(this.file.toPath());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }

    return this.bytes;
  }

  @Override
  public String toString() {
    return "FileContent{" + this.mediaType +
        ", file=" + this.file +
        "'}";
  }
}

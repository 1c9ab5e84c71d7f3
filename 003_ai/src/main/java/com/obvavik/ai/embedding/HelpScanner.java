/*
 * Lists each regular file ending in .psml under the help root, searching up to eight directory
 * levels deep. Each file becomes a help article reference holding its path relative to the root
 * and its modification time in milliseconds.
 */
package com.obvavik.ai.embedding;

import com.obvavik.ai.util.Help;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

public final class HelpScanner implements EmbeddableScanner<HelpArticleReference> {

  @Override
  public List<HelpArticleReference> scan() throws EmbeddingException {
    Path root = Help.getHelpRoot();
    try (Stream<Path> stream = Files.find(root, 8,
        (path, attr) -> attr.isRegularFile() && path.toString().endsWith(".psml"))) {

      // toList drains the lazy stream inside the try, so I/O errors from traversal or from
      // toReference surface here as UncheckedIOException.
      return stream.map(path -> toReference(root, path)).toList();

    } catch (UncheckedIOException ex) {
      // Unwrapping the unchecked wrapper gives callers the original IOException as the cause.
      throw new EmbeddingException("Unable to scan help files", ex.getCause());
    } catch (IOException ex) {
      throw new EmbeddingException("Unable to scan help files", ex);
    }
  }

  private static HelpArticleReference toReference(Path root, Path path) {
    try {
      Path relative = root.relativize(path);
      FileTime lastModified = Files.getLastModifiedTime(path);
      return new HelpArticleReference(relative, lastModified.toMillis());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}

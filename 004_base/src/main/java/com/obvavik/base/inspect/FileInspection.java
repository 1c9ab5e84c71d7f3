/*
 * Picks a file inspector from a fixed static registry by the file name's extension and returns its
 * attributes as an EnumMap keyed by FileAttribute. inspect handles any registered extension.
 * inspectPSML reads either a PSML file itself or a separate PSML metadata file. Both methods catch
 * IOException and log it rather than throwing, so a failed inspection leaves the result empty or
 * falls back.
 */
package com.obvavik.base.inspect;

import com.obvavik.base.util.FileAttribute;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to retrieve information about a file
 *
 */
public final class FileInspection {

  static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  /**
   * Keys are lowercase extensions without the dot; the map is filled once in the static
   * initializer and only read afterwards.
   */
  private static final Map<String, FileInspector> inspectors = new HashMap<>();

  static {
    // PSML files
    inspectors.put("psml", new PSMLFileInspector());
    // Office documents
    inspectors.put("docx", new OfficeDocumentInspector());
    inspectors.put("xlsx", new OfficeDocumentInspector());
    inspectors.put("pptx", new OfficeDocumentInspector());
    // Images
    inspectors.put("jpg", new ImageInspector());
    inspectors.put("jpeg", new ImageInspector());
    inspectors.put("webp", new ImageInspector());
    inspectors.put("gif", new ImageInspector());
    inspectors.put("png", new ImageInspector());
    // PDF
    inspectors.put("pdf", new PDFInspector());
  }

  private FileInspection() {
    // Prevent initialising anything
  }

  public static Map<FileAttribute, String> inspectPSML(File file, @Nullable File metadata) {
    // A missing file gives an empty map even when a metadata file is supplied.
    if (!file.exists()) return new EnumMap<>(FileAttribute.class);
    // Inspect psml file
    if (file.getName().toLowerCase().endsWith(".psml")) {
      try {
        return new EnumMap<>(inspectors.get("psml").inspect(file));
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }
    // or inspect metadata if exists
    if (metadata != null && metadata.isFile() && metadata.exists() && metadata.getName().endsWith(".psml")) {
      // Reached when the file is not PSML or its inspection threw; unlike the check above, this
      // name check is case-sensitive.
      try {
        Map<FileAttribute, String> attributes = new EnumMap<>(inspectors.get("psml").inspect(metadata));
        // Removes the BEHAVIOR, EXTENSION and FILENAME entries read from the metadata file, so
        // they are not reported for the inspected file.
        attributes.remove(FileAttribute.BEHAVIOR);
        attributes.remove(FileAttribute.EXTENSION);
        attributes.remove(FileAttribute.FILENAME);
        return attributes;
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", metadata.getName(), ex.getLocalizedMessage(), ex);
      }
    }
    return new EnumMap<>(FileAttribute.class);
  }

  public static Map<FileAttribute, String> inspect(File file) {
    Map<FileAttribute, String> attributes = new EnumMap<>(FileAttribute.class);
    // Takes the text after the last dot, so "a.tar.gz" gives "gz"; with no dot, lastIndexOf is -1
    // and the whole name is used. The lookup is case-sensitive, so "IMG.JPG" matches no inspector.
    String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
    FileInspector inspector =  inspectors.get(extension);
    if (inspector != null) {
      try {
        Map<FileAttribute, String> inspected = inspector.inspect(file);
        if (inspected == null) {
          LOGGER.error("Failed to inspect file {}", file.getName());
        } else {
          attributes.putAll(inspected);
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }
    return attributes;
  }

}

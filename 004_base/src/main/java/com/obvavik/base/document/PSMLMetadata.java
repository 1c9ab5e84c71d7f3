package com.obvavik.base.document;

import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class PSMLMetadata {

  private final static Logger LOGGER = LoggerFactory.getLogger(PSMLMetadata.class);

  private PSMLMetadata() {
    // only static methods
  }

  /**
   * Generates the media metadata content for an original file based on the group template for that
   * file and write it to the metadata OutputStream
   *
   * <p>Will use the media template for the file extension if it exists, otherwise returns false.
   *
   * @param original The original file
   * @param groupTemplate The group media templates directory
   * @param groupName The name of the group (used for logging and substituted into the built
   *     template)
   * @param metadata The OutputStream the metadata content will be written onto
   * @return true if the metadata file was successfully generated
   */
  public static boolean generateMetadataFile(
      File original, String groupTemplate, String groupName, OutputStream metadata) {
    // With no dot, lastIndexOf returns -1 and the whole file name is used as the extension.
    String extension = original.getName().substring(original.getName().lastIndexOf('.') + 1);
    // Find out if we have a media template file to build off
    File mediaTemplate = PSMLFiles.findExtensionMediaTemplate(groupTemplate, extension);
    // If no media template, don't do anything
    if (mediaTemplate == null) {
      return false;
    }

    // Load the template content
    ByteArrayOutputStream template = new ByteArrayOutputStream();
    try {
      Files.copy(mediaTemplate, template);
    } catch (IOException ex) {
      LOGGER.error(
          "Failed to read template file for {} in {}: {}",
          extension,
          groupName,
          ex.getLocalizedMessage(),
          ex);
      return false;
    }

    // Convert it to a string now as we use it twice
    String mediaTemplateContent = template.toString(StandardCharsets.UTF_8);

    // Build up the map of parameters available for use in the template
    Map<String, String> params = new HashMap<>();

    // check if the template uses meta information
    boolean usesMetadata =
        mediaTemplateContent.contains("name=\"meta.") || mediaTemplateContent.contains("{$parammeta.");

    // Inspect the file for metadata
    if (usesMetadata) {
      Map<FileAttribute, String> atts = FileInspection.inspect(original);
      for (Map.Entry<FileAttribute, String> attribute : atts.entrySet()) {
        String name = attribute.getKey().attribute();
        String value = cleanValue(name, attribute.getValue());
        params.put(name, value);
      }
    }

    // These are set after the inspection values, so a file attribute with the same name is
    // overwritten.
    params.put("ps.filename", original.getName());
    params.put("ps.group", groupName);

    Processor processor = new Processor(StandardCharsets.UTF_8);
    // Template errors throw TemplateException, so the caught path below returns false instead of
    // writing partial output silently.
    processor.setFailOnError(true);

    // Set additional attributes
    long now = System.currentTimeMillis();
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));

    // Closing the PrintWriter also closes the caller's metadata stream.
    try (PrintWriter output =
        new PrintWriter(new OutputStreamWriter(metadata, StandardCharsets.UTF_8))) {
      processor.process(new InputSource(new StringReader(mediaTemplateContent)), output, params);
    } catch (IOException | TemplateException ex) {
      LOGGER.error(
          "Failed to create metadata content for {} in {}: {}",
          original.getName(),
          groupName,
          ex.getLocalizedMessage(),
          ex);
      return false;
    }

    return true;
  }

  /**
   * Cleans metadata values so that they can be used to populate the {@code ps:metadata:* } elements
   *
   * @param name The name of the metadata as in the template (e.g. meta.iptc-keywords)
   * @param value The value of the metadata extracted from the file
   * @return a cleaned value if a known metadata, otherwise the value as extracted
   */
  private static String cleanValue(String name, String value) {

    if ("meta.cp-keywords".equals(name)
        || "meta.docinfo-keywords".equals(name)
        || "meta.iptc-keywords".equals(name)) {
      // Clean up the list of keywords so they don't contain any spaces

      // Replace semi-colons and commas by commas with no spaces
      String clean = value.replaceAll("\\s{0,50}[;,]\\s{0,50}", ",");
      // Replace all other characters by underscores
      clean = clean.replaceAll("[^a-zA-Z0-9_\\-,]", "_");

      // Drop trailing keywords until the list fits in 250 characters
      int i = clean.lastIndexOf(',');
      // Whole keywords are removed from the end. If one keyword is still over 250 characters with
      // no comma left, the final substring truncates it.
      while (clean.length() > 250 && i != -1) {
        clean = clean.substring(0, i);
        i = clean.lastIndexOf(',');
      }
      return clean.substring(0, Math.min(clean.length(), 250));
    } else if ("meta.dc-title".equals(name)
        || "meta.docinfo-title".equals(name)
        || "meta.exif-image-description".equals(name)) {
      // Limit title to the first 250 characters
      return value.substring(0, Math.min(value.length(), 250));
    } else {
      // We accept other metadata values as is
      return value;
    }
  }
}

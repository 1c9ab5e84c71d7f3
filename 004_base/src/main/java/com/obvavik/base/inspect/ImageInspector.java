package com.obvavik.base.inspect;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyse images to retrieve the attributes. EXIF, GPS and IPTC data are used to identify
 * attributes such as dates, keywords and dimensions.
 *
 */
public class ImageInspector implements FileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImageInspector.class);

  /**
   * This maps each attribute to the metadata-extractor tag id read from any EXIF directory.
   */
  private static final Map<FileAttribute, Integer> EXIF_TAGS = Map.ofEntries(
          // File attributes from EXIF_IFD0 directory
          Map.entry(FileAttribute.EXIF_ARTIST,            ExifDirectoryBase.TAG_ARTIST),
          Map.entry(FileAttribute.EXIF_COLOR_SPACE,       ExifDirectoryBase.TAG_COLOR_SPACE),
          Map.entry(FileAttribute.EXIF_COPYRIGHT,         ExifDirectoryBase.TAG_COPYRIGHT),
          Map.entry(FileAttribute.EXIF_EXPOSURE_TIME,     ExifDirectoryBase.TAG_EXPOSURE_TIME),
          Map.entry(FileAttribute.EXIF_F_NUMBER,          ExifDirectoryBase.TAG_FNUMBER),
          Map.entry(FileAttribute.EXIF_FOCAL_LENGTH,      ExifDirectoryBase.TAG_FOCAL_LENGTH),
          Map.entry(FileAttribute.EXIF_IMAGE_DESCRIPTION, ExifDirectoryBase.TAG_IMAGE_DESCRIPTION),
          Map.entry(FileAttribute.EXIF_ISO_SPEED_RATINGS, ExifDirectoryBase.TAG_ISO_EQUIVALENT),
          Map.entry(FileAttribute.EXIF_MAKE,              ExifDirectoryBase.TAG_MAKE),
          Map.entry(FileAttribute.EXIF_MODEL,             ExifDirectoryBase.TAG_MODEL),
          Map.entry(FileAttribute.EXIF_USER_COMMENT,      ExifDirectoryBase.TAG_USER_COMMENT),
          Map.entry(FileAttribute.EXIF_X_RESOLUTION,      ExifDirectoryBase.TAG_X_RESOLUTION),
          Map.entry(FileAttribute.EXIF_Y_RESOLUTION,      ExifDirectoryBase.TAG_Y_RESOLUTION)
  );

  /**
   * Map.of accepts at most ten pairs, and this map holds exactly ten. Adding one more means
   * switching to Map.ofEntries.
   */
  private static final Map<FileAttribute, Integer> GPS_TAGS = Map.of(
          // File attributes from EXIF_GPS directory
          FileAttribute.EXIF_GPS_ALTITUDE,            GpsDirectory.TAG_ALTITUDE,
          FileAttribute.EXIF_GPS_ALTITUDE_REF,        GpsDirectory.TAG_ALTITUDE_REF,
          FileAttribute.EXIF_GPS_LATITUDE,            GpsDirectory.TAG_LATITUDE,
          FileAttribute.EXIF_GPS_LATITUDE_REF,        GpsDirectory.TAG_LATITUDE_REF,
          FileAttribute.EXIF_GPS_LONGITUDE,           GpsDirectory.TAG_LONGITUDE,
          FileAttribute.EXIF_GPS_LONGITUDE_REF,       GpsDirectory.TAG_LONGITUDE_REF,
          FileAttribute.EXIF_GPS_DEST_LATITUDE,       GpsDirectory.TAG_DEST_LATITUDE,
          FileAttribute.EXIF_GPS_DEST_LATITUDE_REF,   GpsDirectory.TAG_DEST_LATITUDE_REF,
          FileAttribute.EXIF_GPS_DEST_LONGITUDE,      GpsDirectory.TAG_DEST_LONGITUDE,
          FileAttribute.EXIF_GPS_DEST_LONGITUDE_REF,  GpsDirectory.TAG_DEST_LONGITUDE_REF
  );

  /**
   * The sign is dropped from these coordinates. The hemisphere is then carried by the matching
   * _REF attribute.
   */
  private static final Set<FileAttribute> GPS_TAGS_TO_CLEAN = EnumSet.of(
          FileAttribute.EXIF_GPS_LATITUDE,
          FileAttribute.EXIF_GPS_LONGITUDE,
          FileAttribute.EXIF_GPS_DEST_LATITUDE,
          FileAttribute.EXIF_GPS_DEST_LONGITUDE
  );

  @Override
  public Map<FileAttribute, String> inspect(File file) throws IOException {
    Map<FileAttribute, String> attributes = new EnumMap<>(FileAttribute.class);
    // Extracting metadata
    try {
      // Unsupported formats raise ImageProcessingException. That is logged, and the attributes
      // gathered so far are returned.
      Metadata metadata = ImageMetadataReader.readMetadata(file);
      extractIptc(metadata, attributes);
      extractGps(metadata, attributes);
      // The directories are copied once so that extractExif, handleRotation and isRotated all see
      // the same list.
      List<ExifDirectoryBase> exifDirectories = List.copyOf(metadata.getDirectoriesOfType(ExifDirectoryBase.class));
      extractExif(exifDirectories, attributes);
      handleRotation(exifDirectories, attributes);
      resolveDates(metadata, attributes);
    } catch (ImageProcessingException ex) {
      LOGGER.error("Failed to parse metadata of image {}", file.getName(), ex);
    }
    return attributes;
  }

  /**
   * Extract IPTC information based on IPTC directory (if exists)
   *
   * @param metadata The metadata of the file being indexed
   */
  private static void extractIptc(Metadata metadata, Map<FileAttribute, String> attributes) {
    // File attributes from IPTC directory
    for (com.drew.metadata.Directory dir : metadata.getDirectoriesOfType(IptcDirectory.class)) {
      // Only the first IPTC directory that has keywords is used.
      if (addValue(attributes, FileAttribute.IPTC_KEYWORDS, dir, IptcDirectory.TAG_KEYWORDS)) break;
    }
  }

  /**
   * Extract GPS information based on GPS directory (if exists)
   *
   * @param metadata The metadata of the file being indexed
   */
  private static void extractGps(Metadata metadata, Map<FileAttribute, String> attributes) {
    for (GpsDirectory dir : metadata.getDirectoriesOfType(GpsDirectory.class)) {
      for (Map.Entry<FileAttribute, Integer> entry : GPS_TAGS.entrySet()) {
        FileAttribute attribute = entry.getKey();
        // When several directories carry a tag, the first one wins.
        if (!attributes.containsKey(attribute)) {
          addValue(attributes, attribute, dir, entry.getValue());
        }
      }
    }
  }

  /**
   * Extract common information based on EXIF directory (if exists)
   *
   * @param exifDirectories  The EXIF directory of the file (if exists)
   */
  private static void extractExif(List<ExifDirectoryBase> exifDirectories, Map<FileAttribute, String> attributes) {
    for (Directory dir : exifDirectories) {
      for (Map.Entry<FileAttribute, Integer> entry : EXIF_TAGS.entrySet()) {
        FileAttribute attribute = entry.getKey();
        if (!attributes.containsKey(attribute)) {
          addValue(attributes, attribute, dir, entry.getValue());
        }
      }
    }
  }

  /**
   * Extract image dimensions
   *
   * @param exifDirectories  The EXIF directory of the file (if exists)
   */
  private static void handleRotation(List<ExifDirectoryBase> exifDirectories, Map<FileAttribute, String> attributes) {
    boolean widthDone = false;
    boolean heightDone = false;
    boolean rotated = isRotated(exifDirectories);
    // When rotated, the stored width becomes the displayed height. For example, a 4000x3000 image
    // with orientation 6 reports width 3000 and height 4000.
    FileAttribute widthAttribute = rotated ? FileAttribute.EXIF_IMAGE_HEIGHT : FileAttribute.EXIF_IMAGE_WIDTH;
    FileAttribute heightAttribute = rotated ? FileAttribute.EXIF_IMAGE_WIDTH : FileAttribute.EXIF_IMAGE_HEIGHT;

    for (Directory dir : exifDirectories) {
      // The EXIF sub-IFD dimension tag is preferred over the IFD0 one within the same directory.
      if (!widthDone) widthDone = addValue(attributes, widthAttribute, dir, ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH);
      if (!widthDone) widthDone = addValue(attributes, widthAttribute, dir, ExifDirectoryBase.TAG_IMAGE_WIDTH);
      if (!heightDone) heightDone = addValue(attributes, heightAttribute, dir, ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT);
      if (!heightDone) heightDone = addValue(attributes, heightAttribute, dir, ExifDirectoryBase.TAG_IMAGE_HEIGHT);
    }
  }

  /**
   * Extract dates
   *
   * @param metadata The metadata of the file being indexed
   */
  private static void resolveDates(Metadata metadata, Map<FileAttribute, String> attributes) {
    // EXIF dates carry no zone, so they are read in the JVM default time zone. This means results
    // differ between servers.
    TimeZone tz = TimeZone.getTimeZone(ZoneId.systemDefault());
    // Extracting EXIF date/time (High priority)
    // Note: it might make things easier if we chose to pick the one
    // the most commonly available on online photo libraries
    // (except Apple that uses UTC dates only and therefore would have a wrong timezone by default)
    Date gpsDateTimeOriginal = null;
    // The last GPS directory that is iterated wins, even if its date is null.
    for (com.drew.metadata.exif.GpsDirectory dir : metadata.getDirectoriesOfType(GpsDirectory.class)) {
      gpsDateTimeOriginal = dir.getGpsDate();
    }

    Date exifDateTime = null;
    Date exifDateTimeOriginal = null;
    for (ExifDirectoryBase dir : metadata.getDirectoriesOfType(ExifDirectoryBase.class)) {
      if (exifDateTime == null)         exifDateTime         = dir.getDate(ExifDirectoryBase.TAG_DATETIME, tz);
      if (exifDateTimeOriginal == null) exifDateTimeOriginal = dir.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL, tz);
    }

    Date originalDateTime = null;
    Date dateTime = null;
    if (gpsDateTimeOriginal != null) {
        originalDateTime = gpsDateTimeOriginal;
        // Implies the EXIF value has manually been updated
        if (exifDateTime != null && exifDateTimeOriginal != null && exifDateTime.getTime() == exifDateTimeOriginal.getTime()) {
            // It might make things easier if we chose to always pick the GPS date
            dateTime = gpsDateTimeOriginal;
        }
    } else if (exifDateTimeOriginal != null) {
        originalDateTime = exifDateTimeOriginal;
    }
    // Fallback: using EXIF date time
    if (dateTime == null) {
        // Otherwise dateTime keeps the EXIF modification time, or stays null.
        dateTime = exifDateTime;
    }
    if (originalDateTime != null){
        attributes.put(FileAttribute.EXIF_DATE_TIME_ORIGINAL, ISO8601.DATETIME.format(originalDateTime.getTime()));
    }
    if (dateTime != null){
        attributes.put(FileAttribute.EXIF_DATE_TIME, ISO8601.DATETIME.format(dateTime.getTime()));
    }
  }

  /**
   * Helper method for adding value to attributes if not null.
   *
   * @param attributes {@link Map} to be updated if the value is available
   * @param attribute The attribute to store with
   * @param dir A {@link Directory} with the metadata, <code>null</code> accepted (will return `false`)
   * @param tag A tag value
   *
   * @return {@code true} if the value was set; {@code false} otherwise.
   */
  private static boolean addValue(Map<FileAttribute, String> attributes,
                           FileAttribute attribute, @Nullable Directory dir,
                           int tag) {
    if (dir != null) {
      String val = dir.getDescription(tag);
      if (val != null) {
          // Strips the "f/" prefix, so "f/2.8" becomes "2.8".
          if (FileAttribute.EXIF_F_NUMBER == attribute && val.startsWith("f/")) {
              val = val.substring(2);
          }
          if (GPS_TAGS_TO_CLEAN.contains(attribute) && val.startsWith("-")) {
              // Drop the sign of the coordinate
              val = val.substring(1);
          }
          // Unit suffixes are removed, so "72 dots per inch" becomes "72" and "4000 pixels"
          // becomes "4000".
          val = val.replaceFirst("( dots per inch$)|( pixels$)|( mm$)|( metres$)", "");
          attributes.put(attribute, val);
          return true;
      }
    }
    return false;
  }

  /**
   * Determine whether the image is rotated.
   *
   * @param exifDirectories  The EXIF directory of the file
   *
   * @return <code>true</code> if the image's orientation is > 4
   */
  private static boolean isRotated(List<ExifDirectoryBase> exifDirectories) {
    try {
      for (Directory dir : exifDirectories) {
        Integer orientation = dir.getInteger(ExifDirectoryBase.TAG_ORIENTATION);
        // EXIF orientations 5 to 8 involve a 90 or 270 degree turn, which swaps width and height.
        if (orientation != null && orientation > 4) return true;
      }
    } catch (Exception ex) {
      LOGGER.warn("Failed to read EXIF orientation", ex);
    }
    return false;
  }

}

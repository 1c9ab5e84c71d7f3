package com.obvavik.base.util;

/**
 * A list of ObvaVik-specific attributes about a file.
 *
 * <p>Instead of using hardcoded constants to define the attribute for a file, this class contains
 * all the constants which can be used at different stages of the processing pipeline.
 *
 * <p>For instance:
 *
 * <code><pre>
 *   attr.put(FileAttribute.FILENAME.attribute(), filename);
 * </pre></code>
 */
public enum FileAttribute {

  /**
   * The loading behaviour.
   *
   * @see #OVERWRITE
   * @see #CREATE
   */
  BEHAVIOR("behavior"),

  /**
   * The create property.
   *
   * @see #BEHAVIOR
   * @see #OVERWRITE
   */
  CREATE("create"),

  /**
   * The description of a ObvaVik resource.
   *
   * <p>This attribute is similar to the title.
   */
  DESCRIPTION("description"),

  /**
   * The extension of the file.
   */
  EXTENSION("extension"),

  /**
   * The document ID of the asset.
   *
   * <p>The document ID (PSMLs and binary assets) uniquely identifies a ObvaVik asset.
   */
  DOCUMENT_ID("docid"),

  /**
   * The document type of the asset.
   *
   * <p>For assets which do not have a document type, this attribute should not be set.
   */
  DOCUMENT_TYPE("document-type"),

  /**
   * The original name of the file.
   */
  FILENAME("filename"),

  /**
   * A double-slash delimited path for the folder of where the file would be located on ObvaVik.
   */
  FOLDER("folder"),

  /**
   * A comma delimited set of label IDs associated to the file.
   */
  LABELS("labels"),

  /**
   * The URL of the file.
   */
  URL("url"),

  /**
   * Whether a file has metadata.
   */
  HAS_METADATA("has-metadata"),

  /**
   * Whether a file contains malware.
   */
  MALWARE("malware"),

  /**
   * The overwrite property.
   *
   * <p>When set, it is used to identify whether an older version of the file should be overwritten (if it exists).
   *
   * @see #BEHAVIOR
   * @see #CREATE
   */
  OVERWRITE("overwrite"),

  /**
   * Parameters for levelled PSML.
   */
  PSML_LEVEL("level"),

  /**
   * The ObvaVik ID of the publication where the file should be loaded.
   */
  PUBLICATION_ID("publication-id"),

  /**
   * The publication type.
   */
  PUBLICATION_TYPE("publication-type"),

  /**
   * The file size.
   */
  SIZE("size"),

  /**
   * The title of this asset on ObvaVik.
   */
  TITLE("title"),

  /**
   * The media type of this asset (typically guessed from the extension).
   */
  TYPE("type"),

  /**
   * Indicates whether the file failed validation (true/false).
   */
  VALIDATION_FAILED("com.obvavik.load.validation_failed"),

  // --------    Metadata fields, all prefixed with "meta."
  /**
   * Keywords associated to an office file.
   */
  CP_KEYWORDS("meta.cp-keywords"),

  /**
   * Category associated to an office file.
   */
  CP_CATEGORY("meta.cp-category"),

  /**
   * Revision of an office file.
   */
  CP_REVISION("meta.cp-revision"),

  /**
   * Version of an office file.
   */
  CP_VERSION("meta.cp-version"),

  /**
   * Title from an office file based on the Dublin Core specification.
   */
  DC_TITLE("meta.dc-title"),

  /**
   * Description extracted from an office file using the Dublin Core metadata.
   */
  DC_DESCRIPTION("meta.dc-description"),

  /**
   * Name of the person credited with the creation of an office file.
   */
  DC_CREATOR("meta.dc-creator"),

  /**
   * Subject of an office file.
   */
  DC_SUBJECT("meta.dc-subject"),

  /**
   * Creation date of an office file.
   */
  DCTERMS_CREATED("meta.dcterms-created"),

  /**
   * Modification date of an office file.
   */
  DCTERMS_MODIFIED("meta.dcterms-modified"),

  /**
   * Author of a PDF file.
   */
  DOCINFO_AUTHOR("meta.docinfo-author"),

  /**
   * Creation date of the PDF file.
   */
  DOCINFO_CREATIONDATE("meta.docinfo-creationdate"),

  /**
   * Creation application of the PDF file.
   */
  DOCINFO_CREATOR("meta.docinfo-creator"),

  /**
   * List of keyword associated to the PDF file.
   */
  DOCINFO_KEYWORDS("meta.docinfo-keywords"),

  /**
   * Date of last modification of the PDF file.
   */
  DOCINFO_MODDATE("meta.docinfo-moddate"),

  /**
   * Subject of the PDF file.
   */
  DOCINFO_SUBJECT("meta.docinfo-subject"),

  /**
   * Title of the PDF file.
   */
  DOCINFO_TITLE("meta.docinfo-title"),

  /**
   * Producer of the PDF file.
   */
  DOCINFO_PRODUCER("meta.docinfo-producer"),

  /**
   * Name of the person credited with the creation of an image.
   */
  EXIF_ARTIST("meta.exif-artist"),

  /**
   * Color space of an image.
   */
  EXIF_COLOR_SPACE("meta.exif-color-space"),

  /**
   * Copyright information from an image.
   */
  EXIF_COPYRIGHT("meta.exif-copyright"),

  /**
   * Date and time from an image that refers to the file creation date and time.
   */
  EXIF_DATE_TIME("meta.exif-date-time"),

  /**
   * Original date and time from an image.
   */
  EXIF_DATE_TIME_ORIGINAL("meta.exif-date-time-original"),

  /**
   * Exposure time when photo was taken.
   */
  EXIF_EXPOSURE_TIME("meta.exif-exposure-time"),

  /**
   * GPS altitude when a photo was taken.
   */
  EXIF_GPS_ALTITUDE("meta.exif-gps-altitude"),

  /**
   * GPS altitude reference axis when a photo was taken.
   */
  EXIF_GPS_ALTITUDE_REF("meta.exif-gps-altitude-ref"),

  /**
   * GPS latitude when a photo was taken.
   */
  EXIF_GPS_LATITUDE("meta.exif-gps-latitude"),

  /**
   * GPS latitude reference axis when a photo was taken.
   */
  EXIF_GPS_LATITUDE_REF("meta.exif-gps-latitude-ref"),

  /**
   * GPS longitude when a photo was taken.
   */
  EXIF_GPS_LONGITUDE("meta.exif-gps-longitude"),

  /**
   * GPS longitude reference axis when a photo was taken.
   */
  EXIF_GPS_LONGITUDE_REF("meta.exif-gps-longitude-ref"),

  /**
   * GPS destination latitude when a photo was taken.
   */
  EXIF_GPS_DEST_LATITUDE("meta.exif-gps-dest-latitude"),

  /**
   * GPS destination latitude reference axis when a photo was taken.
   */
  EXIF_GPS_DEST_LATITUDE_REF("meta.exif-gps-dest-latitude-ref"),

  /**
   * GPS destination longitude when a photo was taken.
   */
  EXIF_GPS_DEST_LONGITUDE("meta.exif-gps-dest-longitude"),

  /**
   * GPS destination longitude reference axis when a photo was taken.
   */
  EXIF_GPS_DEST_LONGITUDE_REF("meta.exif-gps-dest-longitude-ref"),

  /**
   * Numeric number representing the F-number of an image.
   */
  EXIF_F_NUMBER("meta.exif-f-number"),

  /**
   * Description of the contents of an image.
   */
  EXIF_IMAGE_DESCRIPTION("meta.exif-image-description"),

  /**
   * Height of an image as stored in the EXIF information.
   */
  EXIF_IMAGE_HEIGHT("meta.exif-image-height"),

  /**
   * Width of an image as stored in the EXIF information.
   */
  EXIF_IMAGE_WIDTH("meta.exif-image-width"),

  /**
   * ISO speed rating when the photo was taken.
   */
  EXIF_ISO_SPEED_RATINGS("meta.exif-iso-speed-ratings"),

  /**
   * Focal length (in mm) of an image.
   */
  EXIF_FOCAL_LENGTH("meta.exif-focal-length"),

  /**
   * Manufacturer or brand of the camera that was used to take the photo.
   */
  EXIF_MAKE("meta.exif-make"),

  /**
   * Model of the camera that was used to take the photo.
   */
  EXIF_MODEL("meta.exif-model"),

  /**
   * Comments on a an image.
   */
  EXIF_USER_COMMENT("meta.exif-user-comment"),

  /**
   * X resolution of an image (in dpi).
   */
  EXIF_X_RESOLUTION("meta.exif-x-resolution"),

  /**
   * Y resolution of an image (in dpi).
   */
  EXIF_Y_RESOLUTION("meta.exif-y-resolution"),

  /**
   * Keywords associated to an image based on the IPTC metadata.
   */
  IPTC_KEYWORDS("meta.iptc-keywords");

  /**
   * This is the key written into attribute maps; names under "meta." are the metadata fields
   * extracted from the file.
   */
  final String attribute;

  /**
   * Creates a new attribute.
   *
   * @param name The attribute name
   */
  FileAttribute(String name) {
    // Every constant passes a literal name, so the value is never null.
    this.attribute = name;
  }

  /**
   * @return the attribute as a string.
   */
  public String attribute() {
    // The same value that toString() returns.
    return this.attribute;
  }

  /**
   * @return the attribute as a string.
   */
  @Override
  public String toString() {
    // Gives the attribute name rather than the constant name, so string concatenation yields keys
    // such as "docid" and not "DOCUMENT_ID".
    return this.attribute;
  }

}

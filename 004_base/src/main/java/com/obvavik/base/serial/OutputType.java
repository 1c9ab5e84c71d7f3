package com.obvavik.base.serial;

/**
 * The output formats of a printer, with their media types.
 */
public enum OutputType {

  /** XML output. */
  XML("application/xml"),

  /** JSON output. */
  JSON("application/json"),

  /** CSV output. */
  CSV("text/csv");

  private final String mediaType;

  OutputType(String mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * @return the media type of this format
   */
  public String getMediaType() {
    return this.mediaType;
  }

}

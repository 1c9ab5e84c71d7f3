// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.content;

/**
 * The status of a content request, with its HTTP status code.
 */
public enum ContentStatus {

  OK(200),
  CREATED(201),
  ACCEPTED(202),
  BAD_REQUEST(400),
  FORBIDDEN(403),
  INTERNAL_SERVER_ERROR(500),
  SERVICE_UNAVAILABLE(503);

  private final int code;

  ContentStatus(int code) {
    this.code = code;
  }

  /**
   * @return The HTTP status code.
   */
  public int code() {
    return this.code;
  }

}

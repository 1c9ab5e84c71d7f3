// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * A buffered response from an AWS service.
 */
public final class LiteAwsResponse {

  private final int statusCode;
  private final byte[] body;

  LiteAwsResponse(int statusCode, byte[] body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  /**
   * @return The HTTP status code.
   */
  public int statusCode() {
    return this.statusCode;
  }

  /**
   * @return The body decoded as UTF-8.
   */
  public String bodyAsString() {
    return new String(this.body, StandardCharsets.UTF_8);
  }

}

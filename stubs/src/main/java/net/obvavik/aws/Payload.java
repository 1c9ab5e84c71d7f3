// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * A request body, sent as UTF-8.
 *
 * @param contentType The media type of the body.
 * @param body        The body.
 */
public record Payload(String contentType, String body) {

  /**
   * @return The body as UTF-8 bytes.
   */
  public byte[] bytes() {
    return this.body.getBytes(StandardCharsets.UTF_8);
  }

}

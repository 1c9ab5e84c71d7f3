package net.obvavik.ai.prompt;

/**
 * A part of the user message of a rendered prompt.
 */
public interface Content {

  /**
   * @return The media type, for example "text/plain" or "image/png".
   */
  String mediaType();

  /**
   * @return Whether this content is text.
   */
  boolean isText();

  /**
   * @return The text, or the bytes in base64 for binary content.
   */
  String getText();

}

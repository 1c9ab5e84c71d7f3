package net.obvavik.ai.prompt;

import java.util.Base64;

/**
 * Binary content (images, PDF, ...), given as text in base64.
 */
public abstract class BinaryContent implements Content {

  /**
   * @return The bytes of the content.
   */
  public abstract byte[] getBytes();

  @Override
  public final boolean isText() {
    return false;
  }

  @Override
  public String getText() {
    // The base64 text is computed again from the bytes on each call.
    return Base64.getEncoder().encodeToString(getBytes());
  }

}

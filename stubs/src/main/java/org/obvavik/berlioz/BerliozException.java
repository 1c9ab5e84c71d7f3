// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz;

import org.jspecify.annotations.Nullable;

/**
 * A checked exception raised by a generator or the framework.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   * @param cause   The cause.
   */
  public BerliozException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}

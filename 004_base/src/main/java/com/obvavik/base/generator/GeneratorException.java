package com.obvavik.base.generator;

import java.io.Serial;

/**
 * Thrown by a generator when it cannot process a request.
 */
public class GeneratorException extends Exception {

  /**
   * Fixed serial version; change it only if the serialized form changes.
   */
  @Serial
  private static final long serialVersionUID = 1L;

}

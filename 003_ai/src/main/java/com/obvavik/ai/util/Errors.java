/*
 * Helpers that find an exception's deepest cause and build a one-line message from it.
 */
package com.obvavik.ai.util;

import java.util.Objects;

public final class Errors {
  private Errors() {
  }

  public static Throwable getRootCause(Throwable ex) {
    Throwable root = ex;
    while (root.getCause() != null)
      root = root.getCause();
    return root;
  }

  public static String formatExceptionMessage(Throwable ex) {
    String message = Objects.toString(ex.getMessage(), ex.getClass().getSimpleName());
    Throwable cause = getRootCause(ex);
    // For example, a wrapper with message "load failed" around an IOException that has no message
    // gives "load failed caused by IOException".
    if (cause != ex) {
      message += " caused by " + Objects.toString(cause.getMessage(),
          cause.getClass().getSimpleName());
    }
    return message;
  }

}

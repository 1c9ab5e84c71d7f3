package com.obvavik.base.permission;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the permissions of a user could not be loaded.
 */
public final class PermissionException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public PermissionException(String message) {
    super(message);
  }

  public PermissionException(String message, Throwable cause) {
    super(message, cause);
  }

  public PermissionException(Throwable cause) {
    super(cause);
  }

}

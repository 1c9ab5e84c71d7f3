package com.obvavik.base.security;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a login is attempted on an account locked after too many failed attempts.
 */
public final class LockedAccountException extends FoundationException {

  private static final long serialVersionUID = 1L;

  private final String username;

  /**
   * The message and getLockedUsername() both carry the username that was entered.
   */
  public LockedAccountException(String username) {
    super("Account locked: " + username);
    this.username = username;
  }

  /**
   * @return the username of the locked account
   */
  public String getLockedUsername() {
    return this.username;
  }

}

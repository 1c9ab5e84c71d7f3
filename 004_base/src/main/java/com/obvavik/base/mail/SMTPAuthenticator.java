/*
 * Gives the mail session one fixed username and password whenever the SMTP server asks for
 * authentication.
 */
package com.obvavik.base.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import org.jspecify.annotations.Nullable;

/**
 * Gives the SMTP server the username and password from the settings.
 */
public final class SMTPAuthenticator extends Authenticator {

  private final String username;

  private final @Nullable String password;

  public SMTPAuthenticator(String username, @Nullable String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // PasswordAuthentication is given an empty string instead of a null password.
    return new PasswordAuthentication(this.username, this.password != null ? this.password : "");
  }

}

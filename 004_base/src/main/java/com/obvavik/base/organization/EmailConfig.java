package com.obvavik.base.organization;

import org.jspecify.annotations.Nullable;

/**
 * The email settings of a project: sender, email domain, DKIM signing and the organisation XML
 * added to notifications.
 */
public final class EmailConfig {

  private final @Nullable String senderName;
  private final @Nullable String senderEmail;
  private final @Nullable String emailDomain;
  private final @Nullable String dkimDomain;
  private final @Nullable String dkimSelector;
  private final @Nullable Boolean dkimDisabled;
  private final @Nullable String notificationXML;

  EmailConfig(@Nullable String senderName, @Nullable String senderEmail, @Nullable String emailDomain,
      @Nullable String dkimDomain, @Nullable String dkimSelector, @Nullable Boolean dkimDisabled,
      @Nullable String notificationXML) {
    this.senderName = senderName;
    this.senderEmail = senderEmail;
    this.emailDomain = emailDomain;
    this.dkimDomain = dkimDomain;
    this.dkimSelector = dkimSelector;
    this.dkimDisabled = dkimDisabled;
    this.notificationXML = notificationXML;
  }

  public @Nullable String getSenderName() {
    return this.senderName;
  }

  public @Nullable String getSenderEmail() {
    return this.senderEmail;
  }

  public @Nullable String getEmailDomain() {
    return this.emailDomain;
  }

  public @Nullable String getDKIMDomain() {
    return this.dkimDomain;
  }

  public @Nullable String getDKIMSelector() {
    return this.dkimSelector;
  }

  /**
   * @return <code>TRUE</code> if the project's mail must not be signed, <code>null</code> if not set
   */
  public @Nullable Boolean getDKIMDisabled() {
    return this.dkimDisabled;
  }

  /**
   * @return the XML copied into the notifications of the project, if any
   */
  public @Nullable String getNotificationXML() {
    return this.notificationXML;
  }

}

package com.obvavik.base.mail;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/// Each email is based on a particular template.
public enum EmailTemplate {
  ACCEPT_COMMENT(From.MEMBER),
  AUTO_RESPONDER(From.OBVAVIK),
  CHANGE_EMAIL_CONFIRM(From.OBVAVIK),
  CHANGE_EMAIL(From.OBVAVIK),
  CHANGE_PASSWORD(From.OBVAVIK),
  COMMENT_DIGEST(From.GROUP),
  EXTERNAL(From.OBVAVIK),
  MEMBERSHIP_ACCEPT(From.MEMBER),
  MEMBERSHIP_COMPLETE(From.GROUP),
  MEMBERSHIP_CONFIRM(From.GROUP),
  MEMBERSHIP_NEW_MEMBER(From.MEMBER),
  NEW_COMMENT(From.MEMBER),
  NEW_MEMBER(From.GROUP),
  NEW_URI(From.MEMBER),
  NEW_VERSION(From.MEMBER),
  OUT_OF_OFFICE_CHANGE(From.OBVAVIK),
  OUT_OF_OFFICE_WARNING(From.OBVAVIK),
  REJECT_COMMENT(From.OBVAVIK),
  REMINDER_DIGEST(From.OBVAVIK),
  RESET_PASSWORD_CONFIRM(From.OBVAVIK),
  SYSTEM_ALERT(From.OBVAVIK),
  VERIFICATION_CODE(From.OBVAVIK);
  
  /// The corresponding name for the template (based on the enum)
  /// 
  private final String filename;
  
  /// The default From field for this template
  private final From defaultFrom;

  EmailTemplate(From from) {
    // The filename is the lower-cased name with dashes, e.g. CHANGE_EMAIL_CONFIRM becomes
    // "change-email-confirm". forFilename matches against exactly this form.
    this.filename = this.name().toLowerCase(Locale.ROOT).replace('_', '-');
    this.defaultFrom = from;
  }
  
  // -----------------------------------------------------------------------------------------------
  
  @Override
  public String toString() {
    return this.filename;
  }
  
  /// @return the default From field for this template
  /// 
  From defaultFrom() {
    return this.defaultFrom;
  }

  /// @return whether this type of email has an unsubscribe token for the recipient user's membership
  ///
  public boolean hasUnsubscribeToken() {
    // A template has no unsubscribe token unless it is listed here, so new templates are excluded
    // by default.
    return this == COMMENT_DIGEST
        || this == EXTERNAL
        || this == MEMBERSHIP_COMPLETE
        || this == NEW_COMMENT
        || this == NEW_URI
        || this == NEW_VERSION
        || this == OUT_OF_OFFICE_CHANGE
        || this == OUT_OF_OFFICE_WARNING;
  }
  
  // Static methods
  
  /// @return the type corresponding to the specified filename.
  /// 
  public static @Nullable EmailTemplate forFilename(@Nullable String name) {
    // This is a linear scan. A null or unknown name matches no template and returns null.
    for (EmailTemplate t : EmailTemplate.values()) {
      if (t.filename.equals(name))
        return t;
    }
    return null;
  }
}

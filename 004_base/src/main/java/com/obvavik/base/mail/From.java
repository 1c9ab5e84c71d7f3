package com.obvavik.base.mail;

/**
 * Package-private, so this is visible only within the mail package.
 */
enum From {
  /// Sent from ObvaVik
  OBVAVIK,
  /// No replyTo; no alias
  GROUP,
  /// From member detail
  MEMBER
}

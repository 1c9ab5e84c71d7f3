package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Tokens that let a recipient unsubscribe from a group's mail in one click: the group ID, the
 * email address and an optional expiry, encrypted and authenticated with AES-GCM.
 */
public final class UnsubscribeToken {

  private static final String KEY_ALIAS = "unsubscribe-gcm";

  private UnsubscribeToken() {
  }

  /**
   * @param groupId the group to unsubscribe from
   * @param email   the email address of the recipient
   * @param expires when the token stops being valid, <code>null</code> for never
   * @return the token, safe to use in a URL
   */
  public static String generateToken(Long groupId, String email, @Nullable Instant expires) {
    // Fields are separated by newlines. For example group 42 with email E and no expiry gives
    // "42\nE". An expiry adds a third line in epoch seconds.
    String data = groupId + "\n" + email + (expires != null ? "\n" + expires.getEpochSecond() : "");
    // URL-safe Base64 lets the token go straight into a link.
    return GCM.encryptSilently(KEY_ALIAS, data, BinaryFormat.BASE_64_URL);
  }

}

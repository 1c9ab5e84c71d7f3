package com.obvavik.base.mfa.core;

import com.obvavik.base.security.GCM;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.model.Authenticator;

import org.jspecify.annotations.Nullable;

/**
 * The secret data of an authenticator (the phone number or email address codes are sent to),
 * kept encrypted with AES-GCM in the authenticator parameter "data".
 */
public final class ConfidentialData {

  private static final String KEY_ALIAS = "mfa-data";

  private static final String PARAMETER = "data";

  private ConfidentialData() {
  }

  /**
   * @return the decrypted data, <code>null</code> if there is none or it cannot be decrypted
   */
  public static @Nullable String getData(Authenticator authenticator) {
    String encrypted = authenticator.getParameter(PARAMETER);
    // The alias and format must match setData, or stored data no longer decrypts.
    return encrypted != null ? GCM.decryptSilently(KEY_ALIAS, encrypted, BinaryFormat.BASE_64_URL) : null;
  }

  /**
   * Encrypts the data into the authenticator.
   */
  public static void setData(Authenticator authenticator, String data) {
    // URL-safe base64, the same format getData reads.
    authenticator.putParameter(PARAMETER, GCM.encryptSilently(KEY_ALIAS, data, BinaryFormat.BASE_64_URL));
  }

}

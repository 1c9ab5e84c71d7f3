package com.obvavik.base.mfa.sms;

import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Authenticator;

import org.jspecify.annotations.Nullable;

/**
 * A service that sends verification codes by SMS and checks them.
 */
public interface SMSProvider {

  /**
   * @return the name of the provider
   */
  String getName();

  /**
   * Sends a verification code to a phone.
   *
   * @return whether the code was sent
   * @throws SMSProviderException if the provider could not be reached
   */
  boolean sendCode(PhoneNumber to, String code) throws SMSProviderException;

  /**
   * Sends a code to the phone of the authenticator and opens a challenge for it.
   */
  ChallengeRequest sendCode(Authenticator authenticator);

  /**
   * Checks the code the member received for a challenge.
   */
  ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, String code);

  /**
   * Returns the configured provider: Twilio Verify, with the settings {@code twilioApiKey},
   * {@code twilioApiSecret} and {@code twilioVerifyServiceId}.
   *
   * @return the provider, <code>null</code> if it is not configured
   */
  static @Nullable SMSProvider fromSettings() {
    String key = GlobalSettings.getString("twilioApiKey", "");
    String secret = GlobalSettings.getString("twilioApiSecret", "");
    String service = GlobalSettings.getString("twilioVerifyServiceId", "");
    if (key.isEmpty() || secret.isEmpty() || service.isEmpty()) return null;
    return new TwilioVerify(key, secret, service);
  }

}

package com.obvavik.base.mfa.sms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.MaxCapacityException;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Authenticator;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.obvavik.berlioz.furi.Parameters;
import org.obvavik.berlioz.furi.URIParameters;
import org.obvavik.berlioz.furi.URITemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link SMSProvider} that works
 * with the Twilio Verify API.
 *
 *
 */
public final class TwilioVerify implements SMSProvider {

  /**
   * The path of the services, after the base URL of Twilio Verify (setting {@code twilioVerifyUrl}).
   */
  private static final String BASE_API = "/v2/Services";

  /**
   * URL used to send a verification code.
   */
  private static final String SEND_API = BASE_API + "/{ServiceId}/Verifications";

  /**
   * URL used to verify a verification code.
   */
  private static final String VERIFY_API = BASE_API + "/{ServiceId}/VerificationCheck";

  /**
   * Twilio API Key.
   */
  private final String apiKey;

  /**
   * The Twilio API Secret.
   */
  private final String apiSecret;

  /**
   * The URL to send the verification code.
   */
  private final String sendApiUrl;

  /**
   * The URL to verify the verification code.
   */
  private final String verifyApiUrl;

  /**
   * The service ID is expanded into both endpoint URLs once, here, rather than on every request.
   */
  TwilioVerify(String apiKey, String apiSecret, String serviceId) {
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    Parameters parameters = new URIParameters();
    parameters.set("ServiceId", serviceId);
    String base = GlobalSettings.getString("twilioVerifyUrl", "https://verify.twilio.com");
    this.sendApiUrl = base + URITemplate.expand(SEND_API, parameters);
    this.verifyApiUrl = base + URITemplate.expand(VERIFY_API, parameters);
  }

  @Override
  public String getName() {
    return "twilio-verify";
  }

  /**
   * Twilio generates and sends its own code, so the code argument is not put in the request body.
   */
  @Override
  public boolean sendCode(PhoneNumber to, String code) throws SMSProviderException {
    try (HttpClient client = HttpClient.newHttpClient()) {
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(this.sendApiUrl))
          .header("Authorization", basicAuthorizationHeader())
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString("To=" + URLEncoder.encode(to.toString(), StandardCharsets.UTF_8) + "&Channel=sms"))
          .build();

      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Only 201 Created counts as sent; any other status returns false without throwing.
      return response.statusCode() == 201;
    } catch (IOException | InterruptedException ex) {
      throw new SMSProviderException(ex);
    }
  }

  /**
   * Checks whether a verification code is valid.
   *
   * @param to   the recipient phone number.
   * @param code the verification code
   * @return <code>true</code> if the code was verified
   * @throws SMSProviderException if an error ocurred while calling the Twilio Verify API
   */
  public boolean verifyCode(PhoneNumber to, String code) throws SMSProviderException {
    try (HttpClient client = HttpClient.newHttpClient()) {
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(this.verifyApiUrl))
          .header("Authorization", basicAuthorizationHeader())
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString("To=" + URLEncoder.encode(to.toString(), StandardCharsets.UTF_8) + "&Code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)))
          .build();

      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Twilio answers a wrong code with 200 and the status "pending": only "approved" counts.
      return response.statusCode() == 200 && "approved".equals(new ObjectMapper().readTree(response.body()).path("status").asText());
    } catch (IOException | InterruptedException ex) {
      throw new SMSProviderException(ex);
    }
  }

  // SMSProvider methods

  @Override
  public ChallengeRequest sendCode(Authenticator authenticator) {
    try {
      PhoneNumber phone = PhoneNumber.fromAuthenticator(authenticator);
      // This locally generated code is not what the user receives by SMS, since Twilio picks that
      // one; it only gives the stored challenge a value.
      VerificationCode code = VerificationCode.newCode(6, VerificationCode.CodeType.DIGITS_ONLY);

      boolean sent = sendCode(phone, code.code());
      // The challenge, valid for 10 units, is registered even when sending failed, so capacity is
      // used either way.
      Challenge challenge = ChallengeManager.singleton().newChallenge(authenticator, 10, code);
      return sent ? ChallengeRequest.smsSent(challenge) : ChallengeRequest.error();

    } catch (InvalidPhoneNumber | SMSProviderException | MaxCapacityException ex) {
      Logger logger = LoggerFactory.getLogger(TwilioVerify.class);
      logger.error("Unable to send the code due to {}", ex.getMessage(), ex);

      // Logged as an authentication event for a verified authenticator, otherwise as an account
      // change during setup.
      SecurityLog.error(authenticator.isVerified() ?
              SecurityLog.EventType.AUTHENTICATION :
              SecurityLog.EventType.ACCOUNT_CHANGE,
          "Unable to send code by SMS to {} due to {}", authenticator, ex.getMessage());

      return ChallengeRequest.error();
    }
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, String code) {
    try {
      PhoneNumber phone = PhoneNumber.fromAuthenticator(authenticator);
      boolean sent = verifyCode(phone, code);
      return sent ? ChallengeResult.SUCCESS : ChallengeResult.FAILURE;

    } catch (InvalidPhoneNumber | SMSProviderException ex) {
      Logger logger = LoggerFactory.getLogger(TwilioVerify.class);
      logger.error("Unable to verify the code due to {}", ex.getMessage());
      return ChallengeResult.ERROR;
    }
  }

  /**
   * Generates the "Authorization" HTTP header used by the Twilio API.
   *
   * @return String containing the "Authorization" HTTP header used by the Twilio API.
   */
  private String basicAuthorizationHeader() {
    String credentials = this.apiKey + ":" + this.apiSecret;
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

}

/*
 * Tests TwilioVerify against a local TwilioStandIn server that checks the account credentials and
 * records the code sent to each number. phone inserts a verified sms authenticator and stores the
 * number as its confidential data. The twilioVerifyUrl setting is pointed at the server's port, so
 * every TwilioVerify call goes there. Also checks how PhoneNumber normalises and rejects numbers.
 */
package com.obvavik.base.mfa.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.util.Authenticators;
import com.obvavik.testing.TestSettings;
import com.obvavik.testing.TestWebApp;

import org.junit.jupiter.api.Test;

import standin.twilio.TwilioStandIn;

/**
 * Codes sent by SMS and checked through Twilio Verify (a stand-in), and phone numbers.
 */
class TwilioVerifyTest {

  private static Authenticator phone(String username, String number) throws Exception {
    long id = TestWebApp.member(username, "secret-" + username);
    try (Database db = Database.open()) {
      db.execute("INSERT INTO authenticator (member_id, public_id, type, name, verified, created)"
          + " VALUES (?, ?, 'sms', 'Phone', TRUE, CURRENT_TIMESTAMP)", id, username + "-phone");
      Authenticator authenticator = Authenticators.listVerifiedAuthenticatorsForMember(db, id).get(0);
      ConfidentialData.setData(authenticator, number);
      return authenticator;
    }
  }

  @Test
  void codeIsApprovedOnceAndOnlyWithTheRightCredentials() throws Exception {
    Authenticator authenticator = phone("sms-fay", "+44 20 7946 0000");
    try (TwilioStandIn twilio = new TwilioStandIn("AC-fay", "fay-secret")) {
      // The port returned by start(0) goes into twilioVerifyUrl, so TwilioVerify talks to this
      // local server.
      TestSettings.set("twilioVerifyUrl", "http://localhost:" + twilio.start(0));
      TwilioVerify verify = new TwilioVerify("AC-fay", "fay-secret", "VA-fay");
      ChallengeRequest request = verify.sendCode(authenticator);
      assertTrue(request.isSuccessful());
      // The code is looked up under the stored number with its spaces removed, which is the form
      // the server was sent.
      String code = twilio.codeSentTo("+442079460000");
      String id = request.getChallenge().getId();
      // A code with an extra character fails, the right code succeeds, and reusing the right code
      // fails.
      assertEquals(ChallengeResult.FAILURE, verify.verifyChallenge(authenticator, id, "x" + code));
      assertEquals(ChallengeResult.SUCCESS, verify.verifyChallenge(authenticator, id, code));
      assertEquals(ChallengeResult.FAILURE, verify.verifyChallenge(authenticator, id, code), "used");
      // A wrong auth token makes the send unsuccessful.
      assertFalse(new TwilioVerify("AC-fay", "wrong", "VA-fay").sendCode(authenticator).isSuccessful());
    }
  }

  @Test
  void invalidNumbersAndUnreachableServiceGiveErrors() throws Exception {
    TwilioStandIn twilio = new TwilioStandIn("AC-gus", "gus-secret");
    TestSettings.set("twilioVerifyUrl", "http://localhost:" + twilio.start(0));
    // The server is closed before any call, so no request can connect. A send is unsuccessful and
    // a check gives ERROR rather than FAILURE.
    twilio.close();
    TwilioVerify verify = new TwilioVerify("AC-gus", "gus-secret", "VA-gus");
    Authenticator authenticator = phone("sms-gus", "+61 2 9999 0001");
    assertFalse(verify.sendCode(authenticator).isSuccessful());
    assertEquals(ChallengeResult.ERROR, verify.verifyChallenge(authenticator, "any", "123456"));
    // A number without the leading + and country code gives the same unsuccessful send and ERROR
    // result.
    Authenticator local = phone("sms-hal", "02 9999 0002");
    assertFalse(verify.sendCode(local).isSuccessful());
    assertEquals(ChallengeResult.ERROR, verify.verifyChallenge(local, "any", "123456"));
    // Spaces, parentheses and hyphens are ignored, so both forms give equal numbers; null throws
    // InvalidPhoneNumber.
    assertEquals(PhoneNumber.of("+61299990001"), PhoneNumber.of("+61 (2) 9999-0001"));
    assertThrows(InvalidPhoneNumber.class, () -> PhoneNumber.of(null));
  }

}

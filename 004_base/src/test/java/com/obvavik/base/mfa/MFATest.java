/*
 * Drives the second step of the log-in through Browser against the running app.
 * memberWithEmailCode inserts a verified email authenticator and stores the target address as its
 * confidential data. The log-in answer carries a challenge whose id challenge extracts, and
 * mailedCode waits in TestWebApp.OUTBOX for the six-digit code. Each attempt then posts that id
 * with a code, and the status in the reply is checked.
 */
package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.Database;
import com.obvavik.db.util.Authenticators;
import com.obvavik.testing.Browser;
import com.obvavik.testing.TestWebApp;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * The second step of a log-in, with a code sent by email, and the lockout after wrong codes.
 */
class MFATest {

  /**
   * The challenge id is exactly 32 lower-case hex digits.
   */
  private static final Pattern CHALLENGE = Pattern.compile("<challenge id=\"([0-9a-f]{32})\"");

  /** Makes a member whose second factor is a code sent to the address given. */
  static void memberWithEmailCode(String username, String address) throws Exception {
    long id = TestWebApp.member(username, "secret-" + username);
    try (Database db = Database.open()) {
      // The row is inserted as already verified, so listVerifiedAuthenticatorsForMember returns
      // it. get(0) takes it as the member's only verified authenticator.
      db.execute("INSERT INTO authenticator (member_id, public_id, type, name, verified, created)"
          + " VALUES (?, ?, 'email', 'Email', TRUE, CURRENT_TIMESTAMP)", id, username + "-email");
      ConfidentialData.setData(Authenticators.listVerifiedAuthenticatorsForMember(db, id).get(0), address);
    }
  }

  private static String challenge(String response) {
    Matcher m = CHALLENGE.matcher(response);
    // The status must be challenge as well, so a failed log-in that happens to carry an id is not
    // accepted.
    assertTrue(m.find() && response.contains("status=\"challenge\""), response);
    return m.group(1);
  }

  /** @return the code in the last mail sent to the address, waiting for it if need be */
  private static String mailedCode(String address, int count) throws Exception {
    // Waits up to 250 × 20 ms = 5 s until at least count mails have reached the address. It
    // returns the code of the last one in outbox order, which is null if that mail has none. Only
    // each message's first recipient is compared.
    for (int i = 0; i < 250; i++) {
      int n = 0;
      String code = null;
      for (MimeMessage message : TestWebApp.OUTBOX) {
        if (message.getAllRecipients()[0].toString().contains(address)) {
          n++;
          code = codeIn(message);
        }
      }
      if (n >= count) return code;
      Thread.sleep(20);
    }
    throw new AssertionError("No mail to " + address);
  }

  private static @Nullable String codeIn(MimeMessage message) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.writeTo(out);
    // The whole raw message, headers included, is searched for "code is: " followed by exactly six
    // digits.
    Matcher m = Pattern.compile("code is: ([0-9]{6})").matcher(out.toString());
    return m.find() ? m.group(1) : null;
  }

  @Test
  void emailedCodeCompletesTheLogIn() throws Exception {
    memberWithEmailCode("mfa37", "mfa37-phone@example.org");
    Browser browser = new Browser();
    String id = challenge(browser.login("mfa37", "secret-mfa37").body());
    String code = mailedCode("mfa37-phone@example.org", 1);
    assertNotNull(code);
    // The wrong code is chosen so it can never equal the real one: 111111 if the mailed code
    // happens to be 000000.
    String wrong = code.equals("000000") ? "111111" : "000000";
    String failed = browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", wrong).body();
    assertTrue(failed.contains("status=\"failed\""), failed);
    String done = browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", code).body();
    assertTrue(done.contains("status=\"success\""), done);
    // A code is good once
    String again = browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", code).body();
    assertTrue(again.contains("status=\"failed\""), again);
  }

  @Test
  void wrongCodesLockTheSecondFactor() throws Exception {
    memberWithEmailCode("mfa37-lock", "mfa37-lock-phone@example.org");
    Browser browser = new Browser();
    String id = challenge(browser.login("mfa37-lock", "secret-mfa37-lock").body());
    String code = mailedCode("mfa37-lock-phone@example.org", 1);
    String wrong = code.equals("000000") ? "111111" : "000000";
    // Attempts 1 to 4 fail plainly. The fifth wrong code locks the factor, and after that even the
    // right code gets the locked status.
    for (int i = 1; i < 5; i++) {
      String failed = browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", wrong).body();
      assertTrue(failed.contains("status=\"failed\""), i + ": " + failed);
    }
    String locked = browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", wrong).body();
    assertTrue(locked.contains("status=\"locked\""), locked);
    locked = browser.send("POST", Browser.AUTHENTICATE, "action", "challenge", "challenge", id, "code", code).body();
    assertTrue(locked.contains("status=\"locked\""), locked);
    // No new challenge while locked: the password alone does not get past it
    String refused = new Browser().login("mfa37-lock", "secret-mfa37-lock").body();
    assertTrue(refused.contains("status=\"failed\""), refused);
    // Exactly one mail reached the address, so the refused second log-in sent no new code.
    assertEquals(1, TestWebApp.OUTBOX.stream().filter(m -> to(m).contains("mfa37-lock-phone")).count());
  }

  /**
   * Wraps the checked MessagingException so the method can be used inside the stream filter above.
   */
  private static String to(MimeMessage message) {
    try {
      return message.getAllRecipients()[0].toString();
    } catch (jakarta.mail.MessagingException ex) {
      throw new IllegalStateException(ex);
    }
  }

}

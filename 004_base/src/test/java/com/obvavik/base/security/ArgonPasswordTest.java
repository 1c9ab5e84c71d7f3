/*
 * Tests ArgonPassword codes and presets, which select cost values, and hash strings, which carry
 * their code and a salt. Log-in is tested through SecurityUtils.checkPassword against a member's
 * password column.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.testing.TestSettings;
import com.obvavik.testing.TestWebApp;

import org.junit.jupiter.api.Test;

/**
 * Passwords stored as Argon2id hashes, checked at log-in.
 */
class ArgonPasswordTest {

  @Test
  void logInChecksTheStoredHash() throws Exception {
    // The member starts with another password, which stops working once the column holds the Argon
    // hash.
    long id = TestWebApp.member("argon41", "unused");
    // Preset p1 writes its code, a1:6:1, at the front of the hash.
    String stored = ArgonPassword.getPreset("p1").hash("Pässword 41");
    assertTrue(stored.startsWith("a1:6:1$"), stored);
    try (Database db = Database.open()) {
      db.execute("UPDATE member SET password = ? WHERE id = ?", stored, id);
      // The non-ASCII character must match exactly; the same text without it is refused.
      assertTrue(SecurityUtils.checkPassword(db, new String[] { "argon41", "Pässword 41" }, "127.0.0.1"));
      assertFalse(SecurityUtils.checkPassword(db, new String[] { "argon41", "Password 41" }, "127.0.0.1"));
      assertFalse(SecurityUtils.checkPassword(db, new String[] { "argon41", "unused" }, "127.0.0.1"));
    }
  }

  @Test
  void codesGiveTheCostAndTheHashKeepsIt() throws Exception {
    // A bare letter takes default values, a two-part code overrides only the first value, and a
    // full code gives all three.
    assertEquals(new ArgonPassword(2, 19, 1), ArgonPassword.getInstance("a"));
    assertEquals(new ArgonPassword(3, 19, 1), ArgonPassword.getInstance("a3"));
    assertEquals(new ArgonPassword(3, 64, 2), ArgonPassword.getInstance("a3:64:2"));
    assertEquals(new ArgonPassword(5, 37, 1), ArgonPassword.getPreset("p9"));
    for (String bad : new String[] { "", "b2", "a2:x" }) {
      assertThrows(PasswordFormatException.class, () -> ArgonPassword.getInstance(bad), bad);
    }
    for (String bad : new String[] { "p", "a1", "px" }) {
      assertThrows(PasswordFormatException.class, () -> ArgonPassword.getPreset(bad), bad);
    }
    ArgonPassword argon = ArgonPassword.getInstance("a1:8:1");
    String first = argon.hash("secret");
    String second = argon.hash("secret");
    assertNotEquals(first, second, "a new salt each time");
    assertTrue(argon.check("secret", first) && argon.check("secret", second));
    assertFalse(argon.check("Secret", first));
    // The cost is part of the hash: other costs give another hash
    String[] parts = first.split("\\$");
    // The salt and hash of the first result fail to verify once they are relabelled with another
    // code.
    assertFalse(ArgonPassword.getInstance("a2:8:1").check("secret", "a2:8:1$" + parts[1] + "$" + parts[2]));
    // A stored string with only two $-separated parts is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> argon.check("secret", "a1:8:1$only-salt"));
    // The pepper is the server's own setting: with another, the stored hash does not verify
    TestSettings.set("passwordPepper", "another pepper");
    try {
      assertFalse(ArgonPassword.getInstance("a1:8:1").check("secret", first));
    } finally {
      // Restores the pepper setting even when the assertion fails, so later hashing uses the usual
      // value.
      TestSettings.set("passwordPepper", "PEPPER_PLACEHOLDER");
    }
  }

}

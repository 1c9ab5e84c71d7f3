package com.obvavik.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.db.oauth.PersistentTokenPurgeThread;
import com.obvavik.testing.TestWebApp;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The OAuth/MFA hygiene timer purges the expired persistent tokens daily from 03:00.
 */
class OAuthModuleTest {

  @Test
  void startUpSchedulesThePurgeOfExpiredTokensAtTheNextThreeOClock() throws Exception {
    TestWebApp.url("/");
    Field field = OAuthModule.class.getDeclaredField("purgeScheduler");
    field.setAccessible(true);
    ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) field.get(null);
    assertEquals(1, scheduler.getQueue().size());
    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime three = now.with(LocalTime.of(3, 0));
    if (three.isBefore(now)) three = three.plusDays(1);
    long delay = ((ScheduledFuture<?>) scheduler.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
    assertTrue(Math.abs(delay - Duration.between(now, three).toMillis()) < 120_000, "delay " + delay);

    // What the timer runs: expired tokens go, the others stay
    long member = TestWebApp.member("oauth-purge", "purge-secret-1");
    long now1 = System.currentTimeMillis();
    try (Database db = Database.open()) {
      for (String hash : List.of("purge-expired", "purge-valid")) {
        db.execute("INSERT INTO persistent_token (token_hash, purpose, member_id, issued_at, expires) VALUES (?, 'REMEMBER_ME', ?, ?, ?)",
            hash, member, new Timestamp(now1 - 7_200_000), new Timestamp(now1 + (hash.endsWith("expired") ? -3_600_000 : 3_600_000)));
      }
    }
    new PersistentTokenPurgeThread().run();
    try (Database db = Database.open()) {
      assertEquals(List.of("purge-valid"), db.column("SELECT token_hash FROM persistent_token WHERE token_hash LIKE 'purge-%'"));
    }
  }

}

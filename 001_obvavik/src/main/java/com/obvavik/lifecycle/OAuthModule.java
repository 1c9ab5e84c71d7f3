package com.obvavik.lifecycle;

import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.db.oauth.PersistentTokenPurgeThread;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

/**
 * Lifecycle module for OAuth/MFA token and challenge hygiene.
 *
 * <p>On init, schedules daily persistent-token cleanup at 03:00 server time.
 * On stop, destroys managers and shuts down the scheduler.
 */
public final class OAuthModule implements LifeCycleTask {

  private static final int TOKEN_PURGE_PERIOD_MS = 86_400_000;
  /**
   * Single static thread shared by all instances; once shut down in stop it cannot schedule again.
   */
  private static final ScheduledExecutorService purgeScheduler = Executors.newScheduledThreadPool(1);

  @Override
  public String name() {
    return "oauth";
  }

  /**
   * Registers scheduled persistent-token cleanup.
   */
  @Override
  public void init(final ServletContext context) {
    // 03:00 today in the system default zone. If that is already past, the first run moves to
    // tomorrow, e.g. at 10:00 the first delay is 17 hours.
    long start = LocalDateTime.of(LocalDate.now(), LocalTime.of(3, 0))
            .atZone(ZoneOffset.systemDefault())
            .toInstant()
            .toEpochMilli();
    long now = System.currentTimeMillis();
    if (start < now) {
      start += TOKEN_PURGE_PERIOD_MS;
    }

    // Fixed 24-hour period in milliseconds, so runs follow elapsed time and do not re-align to
    // 03:00 across daylight-saving changes.
    purgeScheduler.scheduleAtFixedRate(new PersistentTokenPurgeThread(), start - now, TOKEN_PURGE_PERIOD_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Releases OAuth/MFA runtime managers and stops the purge scheduler.
   */
  @Override
  public void stop(final ServletContext context) {
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();
    ChallengeManager.singleton().destroy();
    purgeScheduler.shutdown();
  }
}

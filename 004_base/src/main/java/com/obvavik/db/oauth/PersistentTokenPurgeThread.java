package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the persistent tokens that have expired; run daily. Never throws, so that a scheduler keeps
 * running it.
 */
public final class PersistentTokenPurgeThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentTokenPurgeThread.class);

  @Override
  public void run() {
    // Each run opens its own database and closes it.
    try (Database db = Database.open()) {
      // <= matches hasExpired, which treats the expiry instant as expired.
      int n = db.execute("DELETE FROM persistent_token WHERE expires <= ?", new Date());
      LOGGER.info("Purged {} expired persistent tokens", n);
    } catch (DatabaseException | RuntimeException ex) {
      LOGGER.error("Unable to purge expired persistent tokens", ex);
    }
  }
}

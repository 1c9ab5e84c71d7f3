package com.obvavik.lifecycle;

import com.obvavik.db.Database;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module that opens the database (creating its tables on first start) and closes it.
 *
 * <p>The database file is named by the global setting {@code databasePath}.
 */
public final class SystemModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(SystemModule.class);

  /**
   * Volatile because init runs on the initialize thread while stop may run on another.
   */
  private volatile boolean opened = false;

  @Override
  public String name() {
    return "system";
  }

  /**
   * Opens the database; on failure the database is disabled with the reason.
   */
  @Override
  public void init(final ServletContext context) {
    try {
      Database.init();
      // Set only after a successful open, so stop never closes a database this module did not
      // open.
      this.opened = true;
    } catch (RuntimeException ex) {
      // The database is disabled with the reason before rethrowing. The initialize thread then
      // logs the module as failed.
      Database.disable("Unable to open the database: " + ex.getMessage());
      throw ex;
    }
  }

  /**
   * Closes the database if this module opened it.
   */
  @Override
  public void stop(final ServletContext context) {
    // Cleared first, so a repeat stop does nothing even if shutdown throws.
    if (!this.opened) return;
    this.opened = false;
    try {
      Database.shutdown();
      LOGGER.info("Database closed");
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to close the database", ex);
    }
  }

}

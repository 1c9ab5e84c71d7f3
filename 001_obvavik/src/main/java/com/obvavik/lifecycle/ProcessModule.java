package com.obvavik.lifecycle;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.publisher.utils.FilesCleanerThread;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module for background processes: starts the cleaners of the publisher's working and
 * session folders; on stop, stops them and shuts the {@link ProcessManager} down, waiting for the
 * running processes.
 */
public final class ProcessModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessModule.class);

  private boolean stopped = false;

  @Override
  public String name() {
    return "process";
  }

  @Override
  public void init(final ServletContext context) {
    FilesCleanerThread.startWorkingFilesCleaner();
    FilesCleanerThread.startSessionFilesCleaner();
  }

  @Override
  public synchronized void stop(final ServletContext context) {
    // The flag makes stop run once. Later calls return without touching the cleaners or the
    // ProcessManager.
    if (this.stopped) return;
    this.stopped = true;
    // Separate try blocks, so a failure stopping the cleaners still lets the background processes
    // shut down.
    try {
      FilesCleanerThread.stopAllFilesCleaner();
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to stop the publisher files cleaners", ex);
    }
    try {
      LOGGER.info("Stopping background processes");
      ProcessManager.getInstance().shutdown();
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to stop the background processes", ex);
    }
  }

}

package com.obvavik.lifecycle;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle module that applies changes to the publications in the background: it registers the
 * publication {@link UpdateQueue} for change events and runs the {@link UpdateThread}.
 *
 * <p>On stop, the thread is interrupted, so that it applies the updates still queued, and the
 * queue stops listening.
 */
public final class IndexingModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexingModule.class);

  /** How long stop waits for the remaining updates, in milliseconds. */
  private static final long STOP_TIMEOUT_MS = 30_000L;

  private @Nullable Thread updates = null;

  @Override
  public String name() {
    return "indexing";
  }

  @Override
  public synchronized void init(final ServletContext context) {
    ChangesManager.registerListener(UpdateQueue.singleton());
    if (this.updates == null) {
      Thread thread = new Thread(new UpdateThread(), "publication-updates");
      thread.setDaemon(true);
      thread.start();
      this.updates = thread;
    }
  }

  @Override
  public synchronized void stop(final ServletContext context) {
    try {
      ChangesManager.deregisterListener(UpdateQueue.singleton());
      Thread thread = this.updates;
      this.updates = null;
      if (thread != null) {
        thread.interrupt();
        thread.join(STOP_TIMEOUT_MS);
        if (thread.isAlive()) LOGGER.warn("Publication updates still running after {} ms", STOP_TIMEOUT_MS);
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (RuntimeException | LinkageError ex) {
      LOGGER.warn("Unable to stop publication updates", ex);
    }
  }

}

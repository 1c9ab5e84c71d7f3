package com.obvavik.base.publication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateThread.class);

  /**
   * Not volatile; the loop may not see the change until another operation has run.
   */
  private static boolean canceled = false;

  @Override
  public void run() {
    UpdateQueue.Update update = null;
    
    while (!canceled) {
      try {
        update = UpdateQueue.singleton().delayedUpdate();
        PublicationManager.singleton().addTreeUpdates(update);
        // Stops after the current update if interrupted during processing.
        if (Thread.interrupted()) break;
      } catch (InterruptedException ex) {
        // stop the thread
        break;
      } catch (Exception ex) {
        // A failing update is logged and the loop goes on, so one bad document does not stop the
        // thread.
        LOGGER.error("Error processing update for URIID {}", update != null ? Long.toString(update.uriid) : "", ex);
      }
    }
    // Drains remaining updates immediately, ignoring their delays, unless cancel was called.
    while (!canceled) {
      // Do what you can before shutting down
      update = UpdateQueue.singleton().nextUpdate();
      if (update == null) break;
      LOGGER.debug("Processing update for URI ID {} after shutdown", update.uriid);
      PublicationManager.singleton().addTreeUpdates(update);
    }
  }

  /**
   * Cancels the update thread in a soft manner
   * allowing it to finish whatever task is ongoing before shutting down.
   */
  public static void cancel() {
    canceled = true;
  }

}

package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue of pending updates to the publications.
 * 
 *
 */
public class UpdateQueue implements ChangesListener {

  /**
   * Milliseconds each update waits; a repeat update for the same URI restarts the wait, so bursts
   * of changes collapse into one.
   */
  private final static int DELAY = GlobalSettings.getInt("debouncePublicationDelay", 500);

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateQueue.class);

  private static final UpdateQueue SINGLETON = new UpdateQueue();

  private final DelayQueue<Update> queue = new DelayQueue<>();

  private UpdateQueue() {
    // not to be instantiated
  }

  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * Add an update on the given uriid to the queue.
   * 
   * <p>If an equal update is already in the queue
   * it is replaced, which resets its delay.
   * 
   * @param uriid the URI ID to update.
   * @param delete whether the document was deleted.
   */
  public void addUpdate(long uriid, boolean delete) {
    Update u = new Update(uriid, delete);
    // Removing and putting again resets the delay of an equal update.
    if (this.queue.remove(u)) {
      LOGGER.debug("Update for URI ID {} already in queue", u.uriid);
    } else {
      LOGGER.debug("Added update for URI ID {} to queue", u.uriid);
    }
    this.queue.put(u);
  }

  /**
   * Return the first update in queue and remove it without waiting.
   * 
   * @return the first update in the queue or <code>null</code>
   *         if no update is available without waiting. 
   */
  public @Nullable Update nextUpdate() {
    Update u = this.queue.peek();
    if (u != null) {
      LOGGER.debug("Processing update for URI ID {}", u.uriid);
      // The head is removed even if its delay has not expired.
      this.queue.remove(u);
    }
    return u;
  }

  /**
   * Wait on the underlying queue for the first available update.
   * 
   * @return the next update.
   * @throws InterruptedException If the thread is interrupted whilst waiting.
   */
  public Update delayedUpdate() throws InterruptedException {
    Update u = this.queue.take();
    LOGGER.debug("Processing delayed update for URI ID {}", u.uriid);
    return u;
  }

  public static final class Update implements Delayed {

    public final long uriid;

    public final boolean delete;

    private long expirationTimeMillis;

    private Update (final long uriid, final boolean delete) {
      this.uriid = uriid;
      this.delete = delete;
      // The expiry is fixed here, so re-adding means building a new Update.
      this.expirationTimeMillis = System.currentTimeMillis() + DELAY;
    }

    public long getDelay(TimeUnit unit) {
      long diff = expirationTimeMillis - System.currentTimeMillis();
      return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    public int compareTo(Delayed other) {
      // Only ever compared with other updates of the same queue; orders by expiry, earliest first.
      return Long.compare(this.expirationTimeMillis, ((Update)other).expirationTimeMillis);
    }

    @Override
    public boolean equals(Object obj) {
      // Equality ignores expiry, so a save and a delete of the same URI stay as two separate
      // entries.
      return (obj instanceof Update) &&
             this.uriid == ((Update)obj).uriid &&
             this.delete == ((Update)obj).delete;
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.uriid, this.delete);
    }

  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch changes, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    // Only PSML documents affect publications.
    if (path.endsWith(".psml")) {
      addUpdate(uriid, true);
    }
  }

  public int getSize() {
    return this.queue.size();
  }

}

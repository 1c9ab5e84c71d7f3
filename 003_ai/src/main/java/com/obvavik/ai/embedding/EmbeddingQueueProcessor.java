package com.obvavik.ai.embedding;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.SystemAlert;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue processor that asynchronously processes embeddable documents.
 *
 * Implements a singleton pattern and uses a queue to manage document processing tasks.
 */
public class EmbeddingQueueProcessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingQueueProcessor.class);
  private static final int MAX_CONSECUTIVE_FAILURES = 10;

  /** Shared service instance used for processing queued embeddables */
  private static volatile @Nullable EmbeddingService sharedService;

  /**
   * Singleton holder for the EmbeddingQueueProcessor instance.
   */
  private static class SingletonHolder {
    /**
     * Captures sharedService when the holder class first loads, which happens on the first init or
     * getInstance call; init sets sharedService before that, and getInstance refuses to proceed
     * while it is null.
     */
    private static final EmbeddingQueueProcessor INSTANCE =
        new EmbeddingQueueProcessor(sharedService);
  }

  private final BlockingQueue<Embeddable> queue;
  private final ExecutorService executorService;
  private final EmbeddingService service;

  private volatile boolean running = true;
  private volatile boolean paused = false;
  private final Object pauseLock = new Object();

  /**
   * Private constructor for singleton pattern.
   *
   * @param embeddingService The service used to process embeddables
   */
  private EmbeddingQueueProcessor(EmbeddingService embeddingService) {
    this.service = embeddingService;
    this.queue = new LinkedBlockingQueue<>();
    // A single worker thread means documents are processed one at a time in queue order.
    this.executorService = Executors.newSingleThreadExecutor(
        r -> Thread.ofPlatform().name("ps-embedding-processor").unstarted(r));
  }

  /**
   * Initialize the queue processor with the provided embedding service.
   *
   * @param embeddingService The embedding service to use
   *
   * @return The initialized queue processor instance
   */
  public static EmbeddingQueueProcessor init(EmbeddingService embeddingService) {
    // Only the first service is kept; later init calls return the existing instance and ignore
    // their argument.
    if (sharedService != null) {
      LOGGER.warn("EmbeddingQueueProcessor is already initialized.");
    } else {
      sharedService = embeddingService;
    }
    return SingletonHolder.INSTANCE;
  }

  /**
   * Each call submits another processQueue task; with one thread a second task only starts after
   * the first loop exits.
   */
  public void start() {
    if (!running) {
      running = true;
    }
    paused = false;
    executorService.submit(this::processQueue);
    LOGGER.info("EmbeddingQueueProcessor started.");
  }

  /**
   * Pause queue processing.
   */
  public boolean pause() {
    synchronized (pauseLock) {
      if (paused)
        return false;
      paused = true;
      LOGGER.info("EmbeddingQueueProcessor paused.");
      return true;
    }
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Resume queue processing.
   */
  public boolean resume() {
    synchronized (pauseLock) {
      if (!paused)
        return false;
      paused = false;
      // Wakes the worker blocked in processQueue's pause wait.
      pauseLock.notifyAll();
    }
    LOGGER.info("EmbeddingQueueProcessor resumed.");
    return true;
  }

  /**
   * Removes matching items still waiting; an item already taken by the worker is unaffected.
   */
  public boolean removeIf(Predicate<Embeddable> filter) {
    return queue.removeIf(filter);
  }

  /**
   * Check if the queue processor is initialized.
   *
   * @return True if an instance is initialized, false otherwise.
   */
  public static boolean hasInstance() {
    return sharedService != null;
  }

  /**
   * Get the singleton instance of the queue processor.
   *
   * @return The singleton instance of the queue processor.
   */
  public static EmbeddingQueueProcessor getInstance() {
    if (sharedService == null) {
      throw new IllegalStateException("EmbeddingQueueProcessor is not initialized. Call init() first.");
    }
    return SingletonHolder.INSTANCE;
  }

  /**
   * Enqueue a document for processing.
   * The embeddable doc is added to the queue and will be processed by the service.
   * If interrupted while enqueuing, logs the error.
   *
   * @param doc The document to process
   */
  void enqueue(Embeddable doc) {
    try {
      queue.put(doc);
      LOGGER.debug("Queued document: {}", doc);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      LOGGER.error("Failed to enqueue document: {}", e.getMessage());
    }
  }

  /**
   * Processes documents from the queue until shutdown is requested.
   * Ensures that the thread interruption status is properly handled.
   */
  private void processQueue() {
    int consecutiveFailures = 0;
    while (running && !Thread.currentThread().isInterrupted()) {
      try {
        // Handle pause state
        synchronized (pauseLock) {
          // Also checks running so shutdown can release a paused worker.
          while (paused && running) {
            pauseLock.wait();
          }
        }

        // Rechecked after the pause wait because shutdown may have happened while paused.
        if (!running) {
          break;
        }
        // Blocks until an item arrives; shutdownNow interrupts this wait.
        var doc = queue.take();
        service.process(doc);
        // Any success resets the count, so only an unbroken run of failures triggers the pause.
        consecutiveFailures = 0;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        LOGGER.info("Queue processor interrupted. Stopping.");
        break;
      } catch (Exception e) {
        consecutiveFailures++;
        LOGGER.error("Error processing queue item", e);
        // Pauses on the eleventh consecutive failure, since the count must exceed 10; the count is
        // not reset, so after a resume the next failure pauses and alerts again.
        if (consecutiveFailures > MAX_CONSECUTIVE_FAILURES) {
          LOGGER.warn("Pausing embedding queue after {} consecutive failures.", consecutiveFailures);
          pause();
          sendSystemAlert(consecutiveFailures);
        }
      }
    }
  }

  /**
   * Return the current approximate size of the queue.
   *
   * @return queue size
   */
  public int getQueueSize() {
    return queue.size();
  }

  /**
   * Peek at the head of the queue without removing.
   *
   * @return head item or null
   */
  public @Nullable Embeddable peek() {
    return queue.peek();
  }

  public boolean containsKey(String key) {
    // Linear scan of the queue; items being processed are not in the queue, so their keys are not
    // found.
    return queue.stream().anyMatch(embeddable -> embeddable.getKey().equals(key));
  }

  /**
   * Returns a new mutable set that callers may add to without affecting the queue.
   */
  public Set<String> snapshotKeys() {
    return queue.stream()
        .map(Embeddable::getKey)
        .collect(Collectors.toSet());
  }

  public Map<String, Long> getQueueStatsBy(Function<Embeddable, String> classifier) {
    return queue.stream()
        .collect(Collectors.groupingBy(classifier, Collectors.counting()));
  }
  
  /**
   * Shutdown the queue processor.
   * This stops processing, wakes up a paused processor and shuts down the
   * executor service immediately without waiting for it to terminate.
   */
  public void shutdown() {
    running = false;
    synchronized (pauseLock) {
      pauseLock.notifyAll();
    }
    // Interrupts the worker, which may abandon the document being processed; items left in the
    // queue stay there.
    executorService.shutdownNow();
    LOGGER.info("EmbeddingQueueProcessor shutdown initiated.");
  }

  private void sendSystemAlert(int consecutiveFailures) {
    try (var db = Database.open()) {
      var alert = SystemAlert.of(
          "Too many consecutive embedding failures.",
          "The embedding queue has been paused due to " +
              consecutiveFailures + " consecutive failures. " +
              "Please review the AI configuration and run health checks."
          );
      Emails.sendSystemAlert(db, alert);
    } catch (EmailException | DatabaseException ex) {
      // Also reached when sending the email fails, not only when the database cannot be opened.
      LOGGER.error("Unable to open database connection", ex);
    }
  }
}

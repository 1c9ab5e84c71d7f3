package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides high-level orchestration for manifest persistence and embedding queue processing.
 *
 */
public final class EmbeddingScheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingScheduler.class);
  public static final Duration DEFAULT_UPSERT_DELAY = Duration.ofMinutes(5);

  /**
   * Created during class initialisation, which starts the queue processor and its thread on first
   * reference to this class.
   */
  private static final EmbeddingScheduler INSTANCE = newInstance(AIConfig.getInstance());

  /** The manifest; null for that of the current settings, which can be reloaded with another store. */
  private final @Nullable ManifestStore manifestStore;
  private final EmbeddingQueueProcessor queueProcessor;
  private final ScheduledExecutorService scheduler;
  private final ExecutorService manifestExecutor;
  private final Duration defaultDelay;

  private final ConcurrentMap<String, ScheduledFuture<?>> delayedEnqueues = new ConcurrentHashMap<>();

  public EmbeddingScheduler(@Nullable ManifestStore manifestStore,
                            EmbeddingQueueProcessor queueProcessor) {
    this(manifestStore, queueProcessor, DEFAULT_UPSERT_DELAY);
  }

  public EmbeddingScheduler(@Nullable ManifestStore manifestStore,
                            EmbeddingQueueProcessor queueProcessor,
                            Duration defaultDelay) {
    this(manifestStore,
        queueProcessor,
        defaultDelay,
        Executors.newSingleThreadScheduledExecutor(r -> Thread.ofPlatform().name("ps-embedding-scheduler").unstarted(r)),
        Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().name("ps-embedding-manifest").unstarted(r)));
  }

  /**
   * Creates a configured scheduler with its collaborators, applying any custom delay override.
   *
   * @param manifestStore The store tracking manifest state.
   * @param queueProcessor The queue processor executing embeddables.
   * @param defaultDelay The default delay before enqueueing pending embeddables.
   * @param scheduler The scheduler used for delayed enqueue operations.
   * @param manifestExecutor The executor responsible for manifest persistence.
   */
  EmbeddingScheduler(@Nullable ManifestStore manifestStore,
                     EmbeddingQueueProcessor queueProcessor,
                     Duration defaultDelay,
                     ScheduledExecutorService scheduler,
                     ExecutorService manifestExecutor) {
    this.manifestStore = manifestStore;
    this.queueProcessor = Objects.requireNonNull(queueProcessor);
    this.defaultDelay = Objects.requireNonNull(defaultDelay);
    this.scheduler = Objects.requireNonNull(scheduler);
    this.manifestExecutor = Objects.requireNonNull(manifestExecutor);
  }

  /**
   * Returns the shared application-wide scheduler instance.
   *
   * @return The singleton scheduler.
   */
  public static EmbeddingScheduler getInstance() {
    return INSTANCE;
  }

  /**
   * Creates a new scheduler instance, starting the shared queue processor.
   *
   * @param config The AI configuration.
   *
   * @return The initialised scheduler.
   */
  static EmbeddingScheduler newInstance(AIConfig config) {
    var processor = EmbeddingQueueProcessor.init(new EmbeddingService());
    processor.start();
    return new EmbeddingScheduler(null, processor);
  }

  /**
   * Enqueue newly scanned embeddables without applying the debounce delay.
   *
   * @param embeddables Items freshly discovered by scanners.
   */
  public int enqueueScanned(List<? extends Embeddable> embeddables) {
    if (embeddables.isEmpty())
      return 0;
    // Manifest state is updated synchronously here, unlike scheduleUpsert which defers it to the
    // manifest executor.
    manifest().markQueued(List.copyOf(embeddables));
    // Immediately enqueue items into the processing queue without using delayed enqueues.
    int enqueued = 0;
    // A point-in-time snapshot; also catches duplicate keys within the incoming list because each
    // added key joins the set.
    var queuedKeys = queueProcessor.snapshotKeys();
    for (Embeddable embeddable : embeddables) {
      if (queuedKeys.add(embeddable.getKey())) { // Add returns true if key was not present
        queueProcessor.enqueue(embeddable);
        enqueued++;
      }
    }
    return enqueued;
  }

  /**
   * Rebuilds the embedding queue from the persistent manifest store so that any pending
   * items survive service restarts. Items previously flagged as {@link ManifestStore.State#QUEUED} and
   * active within the manifest are replayed directly into the queue without applying
   * the debounce delay.
   *
   * @return the number of embeddables pushed back onto the queue
   */
  public int rebuildQueueFromManifest() {
    // Only rebuild items that are still active in the manifest store
    List<Embeddable> embeddables = manifest().listEmbeddablesByStatus(ManifestStore.State.QUEUED, true);
    if (embeddables.isEmpty())
      return 0;
    int enqueued = 0;
    var queuedKeys = queueProcessor.snapshotKeys();
    for (Embeddable embeddable : embeddables) {
      // Add to the queue if not already queued
      if (queuedKeys.add(embeddable.getKey())) {
        queueProcessor.enqueue(embeddable);
        enqueued++;
      }
    }
    LOGGER.info("Rebuilt queue from manifest with {} items", enqueued);
    return enqueued;
  }

  /**
   * Schedules an upsert using the default debounce delay.
   *
   * @param embeddable The embeddable to refresh.
   */
  public void scheduleUpsert(Embeddable embeddable) {
    scheduleUpsert(embeddable, this.defaultDelay);
  }

  /**
   * Schedules an upsert after the supplied delay.
   *
   * @param embeddable The embeddable to refresh.
   * @param delay The delay before enqueueing the embeddable.
   */
  public void scheduleUpsert(Embeddable embeddable, @Nullable Duration delay) {
    Objects.requireNonNull(embeddable, "embeddable");
    Duration effectiveDelay = delay != null ? delay : this.defaultDelay;

    // Queued asynchronously, so the manifest may still be unchanged when this method returns.
    submitManifestUpdate(() -> manifest().markQueued(embeddable));

    // Already queued items are processed with their current queue entry, so any pending delayed
    // enqueue is redundant and dropped.
    if (queueProcessor.containsKey(embeddable.getKey())) {
      cancelDelayedEnqueue(embeddable.getKey());
      return;
    }

    scheduleDelayedEnqueue(embeddable, effectiveDelay);
  }

  public void enqueueDelete(Embeddable embeddable) {
    Objects.requireNonNull(embeddable, "embeddable");
    // Deletes bypass the delay: pending upserts for the key are cancelled and the delete joins the
    // queue immediately. The manifest is marked before that, so the delete's own mark can't land
    // after it is processed.
    manifest().markQueued(embeddable);
    cancelDelayedEnqueue(embeddable.getKey());
    // A check-then-act without a lock; a concurrent enqueue between the check and the put can
    // still add a duplicate key.
    if (!queueProcessor.containsKey(embeddable.getKey()))
      queueProcessor.enqueue(embeddable);
  }

  /**
   * Shuts down the underlying scheduler and manifest executor.
   */
  public void shutdown() {
    // Pending delayed enqueues are discarded, and queued manifest updates may never run; the queue
    // processor itself is not shut down here.
    this.scheduler.shutdownNow();
    this.manifestExecutor.shutdownNow();
  }

  private ManifestStore manifest() {
    return this.manifestStore != null ? this.manifestStore : ManifestStore.getInstance(AIConfig.getInstance());
  }

  private void submitManifestUpdate(Runnable task) {
    this.manifestExecutor.submit(() -> {
      // Catches runtime failures so one bad manifest update does not surface only in an unread
      // Future.
      try {
        task.run();
      } catch (RuntimeException ex) {
        LOGGER.warn("Failed to update manifest store", ex);
      }
    });
  }

  /**
   * Schedules an embeddable to be enqueued after the delay. Cancels any existing pending job
   * for the same embeddable prior to rescheduling.
   *
   * @param embeddable The embeddable to enqueue after the delay elapses.
   * @param delay The delay before enqueueing the embeddable.
   */
  private void scheduleDelayedEnqueue(Embeddable embeddable, Duration delay) {
    var key = embeddable.getKey();
    // The task needs its own future to remove itself, but the future exists only after schedule
    // returns, hence the reference set afterwards.
    AtomicReference<@Nullable ScheduledFuture<?>> futureRef = new AtomicReference<>();
    Runnable task = () -> {
      try {
        if (!queueProcessor.containsKey(key))
          queueProcessor.enqueue(embeddable);
      } finally {
        // Null when the task runs before futureRef is set, for example with a zero delay; the map
        // entry then stays until replaced or cancelled.
        var delayedFuture = futureRef.get();
        if (delayedFuture != null)
          delayedRemove(key, delayedFuture);
      }
    };

    // Converted to milliseconds, so sub-millisecond delays round down, e.g. 0.5 ms becomes 0.
    ScheduledFuture<?> future = this.scheduler.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
    futureRef.set(future);
    // Rescheduling the same key replaces and cancels the older job, which debounces repeated
    // upserts to the last one.
    var existing = this.delayedEnqueues.put(key, future);
    if (existing != null)
      existing.cancel(false);
  }

  /**
   * Cancels any pending delayed enqueue job associated with the embeddable.
   *
   * @param key The embeddable key to cancel.
   */
  private void cancelDelayedEnqueue(String key) {
    var existing = this.delayedEnqueues.remove(key);
    if (existing != null)
      existing.cancel(false);
  }

  /**
   * Removes the tracked scheduled future only when it matches the supplied value.
   *
   * @param key The embeddable key.
   * @param future The scheduled future to remove.
   */
  private void delayedRemove(String key, ScheduledFuture<?> future) {
    // Conditional removal keeps a newer future registered under the same key from being removed by
    // an older task finishing.
    this.delayedEnqueues.remove(key, future);
  }
}

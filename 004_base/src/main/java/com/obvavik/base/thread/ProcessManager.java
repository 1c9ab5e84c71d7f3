/*
 * Tracks background process threads, runs them on a cached thread pool and drops finished ones on
 * a schedule. prepareForStart gives a thread its id and registers it in threadsList and in its
 * group's queue in threadsPerGroup; execute repeats that registration and submits the work, and
 * start chains both. A daemon scheduler checks every five seconds and removes threads that are
 * finished and idle for over 61 seconds. The two maps serve XML listings, lookup and cancellation,
 * and shutdown waits for the pool, then cancels what is still listed.
 */
package com.obvavik.base.thread;

import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all the process threads.
 *
 * <p>This class is a singleton.
 *
 */
public final class ProcessManager {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /**
   * Handles the static holder singleton pattern.
   */
  private static class Holder {
    /**
     * The unique instance of this class.
     */
    private static final ProcessManager INSTANCE = new ProcessManager();
  }

  /**
   * The processLogger used for this process.
   */
  private final ProcessLogger processLogger;

  /**
   * Resolves to 4 and is applied to every pool worker through the thread factory.
   */
  private static final int THREAD_PRIORITY = Math.round(4.0f);

  /** 61s after the last update */
  private static final long TIME_AFTER_DONE_MS = 61 * 1000L;

  /**
   * All threads running in the manager.
   */
  private final Map<String, ProcessThread> threadsList = new ConcurrentHashMap<>();

  /**
   * Process threads associated with a particular group.
   */
  private final Map<Long, Collection<String>> threadsPerGroup = new ConcurrentHashMap<>();

  /**
   * Manages execution of process threads.
   */
  private final ExecutorService threadPool;

  /**
   * Schedules periodic clean up of finished threads.
   */
  private final ScheduledExecutorService scheduler;

  /**
   * Atomic counter to generate unique IDs for process threads.
   */
  private final AtomicInteger threadCounter = new AtomicInteger(0);

  /**
   * Creates a new manager.
   *
   * @throws IllegalArgumentException When unable to create processLogger
   */
  private ProcessManager() {
    // Workers are named ps-process-1, ps-process-2 and so on, created on demand and reused while
    // idle.
    this.threadPool = Executors.newCachedThreadPool(
      Thread.ofPlatform().name("ps-process-", 1).priority(THREAD_PRIORITY).factory());

    // A single daemon thread runs cleanUpStaleThreads, so it does not by itself keep the JVM
    // running.
    this.scheduler = Executors.newSingleThreadScheduledExecutor(
      Thread.ofPlatform().name("ps-process-cleanup").daemon(true).factory());

    try {
      this.processLogger = new ProcessLogger();
    } catch (IOException ex) {
      // The constructor runs during Holder initialisation, so this failure surfaces from the first
      // getInstance call.
      throw new IllegalArgumentException("Failed to create PSThread Logger: " + ex.getMessage());
    }

    // every 5 seconds, check
    this.scheduler.scheduleAtFixedRate(this::cleanUpStaleThreads,
        5, 5, TimeUnit.SECONDS);
  }

  /**
   * Example: a thread last updated at 10000 ms is checked at 72000 ms, since 62000 exceeds 61000,
   * and removed only if it is also finished.
   */
  private void cleanUpStaleThreads() {
    long now = System.currentTimeMillis();
    for (ProcessThread th : this.threadsList.values()) {
      if (now - th.getLastUpdated() > TIME_AFTER_DONE_MS) {
        String id = th.getThreadID();
        // A thread with no id has no entry to clear.
        if (id != null) {
          clearIfFinished(id);
        }
      }
    }
  }

  /**
   * @return The single instance of this class.
   */
  public static ProcessManager getInstance() {
    // Holder is initialised on first call, so the instance and its pool are created lazily and
    // only once.
    return Holder.INSTANCE;
  }

  /**
   * The process logger for this process.
   *
   * @return the processLogger
   */
  public ProcessLogger getLogger() {
    return this.processLogger;
  }

  public void start(ProcessThread thread) {
    // The start event is logged once, by execute, since this call passes false.
    prepareForStart(thread, false);
    execute(thread, true);
  }

  public void prepareForStart(ProcessThread thread, boolean logStartEvent) {
    // prepare thread
    String threadId = MD5.hash(System.currentTimeMillis() + "-" + this.threadCounter.getAndIncrement());
    // The id hashes the current millis joined with a counter, so threads prepared in the same
    // millisecond still differ, such as "1000-0" and "1000-1".
    thread.setIDAndLogger(threadId, this.processLogger);

    // finish preparing thread
    threadId = thread.getThreadID();
    // The id is read back from the thread so the map key matches what the thread itself reports.
    assert threadId != null;
    this.threadsList.put(threadId, thread);
    // One queue per group is created on first use and allows concurrent adds and removes while
    // other methods iterate it.
    Collection<String> forGroup = this.threadsPerGroup.computeIfAbsent(thread.getGroupID(),
      k -> new ConcurrentLinkedQueue<>());


    // Prevents a second copy of the id when execute registers a thread that prepareForStart
    // already registered.
    if (!forGroup.contains(threadId)) {
      forGroup.add(threadId);
    }

    if (logStartEvent) {
      this.processLogger.startThread(thread);
    }
  }

  public void execute(ProcessThread thread, boolean logStartEvent) {
    // Expects an id already set by prepareForStart; re-registering a listed thread leaves both
    // maps unchanged.
    String threadId = thread.getThreadID();
    this.threadsList.put(threadId, thread);
    Collection<String> forGroup = this.threadsPerGroup.computeIfAbsent(thread.getGroupID(),
      k -> new ConcurrentLinkedQueue<>());

    if (!forGroup.contains(threadId)) {
      forGroup.add(threadId);
    }

    if (logStartEvent) {
      this.processLogger.startThread(thread);
    }

    // The work runs on a pool thread and this method returns at once.
    this.threadPool.execute(() -> {
      String oldName = Thread.currentThread().getName();
      Thread.currentThread().setName(thread.getName());
      try {
        thread.run();
      } finally {
        // Restores the worker's pool name because the cached pool reuses the thread for later
        // tasks.
        Thread.currentThread().setName(oldName);
      }
    });
  }

  public void clearIfFinished(String threadId) {
    ProcessThread thread = this.threadsList.get(threadId);
    // Unknown or unfinished threads stay listed; finished ones leave both the group queue and
    // threadsList.
    if (thread != null && thread.isFinished()) {
      Collection<String> ids = this.threadsPerGroup.get(thread.getGroupID());
      ids.remove(thread.getThreadID());

      this.threadsList.remove(thread.getThreadID());
    }
  }

  public void cancel(String id) {
    ProcessThread t = this.threadsList.get(id);
    if (t != null) {
      // Cancelling does not unlist the thread; it stays visible until it is finished and cleared.
      t.cancel();
    }
  }

  public void outputAllThreads(XMLWriter xml) throws IOException {
    xml.openElement("threads");
    // Iteration is weakly consistent, so threads added or cleared during output may or may not
    // appear.
    for (ProcessThread t : this.threadsList.values()) {
      if (t != null) {
        t.toXML(xml);
      }
    }
    xml.closeElement();
  }

  public void outputThreadsForGroup(@Nullable Long groupId, XMLWriter xml) throws IOException {
    if (groupId == null) {
      // A null group lists every thread.
      outputAllThreads(xml);
      return;
    }
    xml.openElement("threads");
    Collection<String> ids = this.threadsPerGroup.get(groupId);

    if (ids != null) {
      for (String id : ids) {
        // Ids whose thread has been cleared are skipped, and an unknown group yields an empty
        // threads element.
        if (this.threadsList.containsKey(id)) {
          this.threadsList.get(id).toXML(xml);
        }
      }
    }
    xml.closeElement();
  }

  public Set<String> getThreadIDs() {
    // A read-only live view of the map's keys, reflecting later additions and removals.
    return Collections.unmodifiableSet(this.threadsList.keySet());
  }

  public @Nullable ProcessThread getThread(String id) {
    return this.threadsList.get(id);
  }

  public void shutdown() {
    // The pool stops taking new tasks while running ones continue; the cleanup scheduler is
    // stopped outright.
    this.threadPool.shutdown();
    this.scheduler.shutdownNow();
    if (!this.threadsList.isEmpty()) {
      // wait 5 seconds
      boolean done = awaitThreadPoolTermination("before");
      if (!done) {
        cancelAllThreads();
        // wait at most 60 seconds after cancellation
        done = awaitThreadPoolTermination("after");
        if (!done) {
          LOGGER.warn("Failed to shutdown all threads");
        }
      }
    }
  }

  private boolean awaitThreadPoolTermination(String when) {
    try {
      // "before" waits 5 seconds and any other value 60 seconds.
      return this.threadPool.awaitTermination("before".equals(when) ? 5 : 60, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      LOGGER.warn("Shutdown interrupted {} cancelling all threads", when, ex);
      // The interrupt flag is restored and false returned, so shutdown goes on to cancel the
      // threads.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private void cancelAllThreads() {
    LOGGER.info("Cancelling {} process threads", this.threadsList.size());
    // A snapshot is iterated and each failure is logged, so one failing cancel does not stop the
    // rest.
    for (ProcessThread thread : new ArrayList<>(this.threadsList.values())) {
      try {
        thread.cancel();
      } catch (Exception ex) {
        LOGGER.warn("Failed to cancel thread: {}", thread.getThreadID(), ex);
      }
    }
  }
}

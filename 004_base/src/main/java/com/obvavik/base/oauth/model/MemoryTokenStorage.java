/*
 * Holds tokens in memory, keyed by their token string, behind a read-write lock, with a cap on how
 * many can be held. A single daemon thread, started by the constructor, runs the scavenger, which
 * calls purge on a fixed schedule to drop tokens whose expiry has passed. Lookups, listings and
 * counts take the read lock; any change to the map takes the write lock. Listings return copies,
 * so callers can iterate them after the lock is released. Calling destroy stops future scavenger
 * runs.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Generic in-memory storage for tokens that implement Token.
 */
final class MemoryTokenStorage<T extends Token> {

  /**
   * Active tokens (authentication codes or access tokens).
   */
  private final LinkedHashMap<String, T> tokens;

  /**
   * The maximum number of tokens that will be stored.
   */
  private final int maxCapacity;

  /**
   * Runs the periodic purge.
   */
  private final ScheduledExecutorService scheduler;

  /**
   * Guards the tokens map; lastPurged is only written while the write lock is held.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * When the storage last purged.
   */
  private @Nullable OffsetDateTime lastPurged = null;

  MemoryTokenStorage(int maxCapacity, long purgeFrequency, TimeUnit purgeUnit) {
    // Single daemon thread for the scavenger
    this.scheduler = Executors.newScheduledThreadPool(1, r -> {
      // Every storage instance starts its own scheduler thread under this same name, so logs
      // cannot tell instances apart by thread name.
      Thread t = new Thread(r, "ps-scavenger");
      // As a daemon, the scavenger does not keep the JVM alive when destroy is never called.
      t.setDaemon(true);
      t.setUncaughtExceptionHandler((thread, ex) ->
          LoggerFactory.getLogger(MemoryTokenStorage.class).error("Uncaught exception in {}", thread.getName(), ex));
      return t;
    });
    this.tokens = new LinkedHashMap<>();
    this.maxCapacity = maxCapacity;
    // first purge after twice the purge frequency
    this.scheduler.scheduleAtFixedRate(new Scavenger(this), purgeFrequency * 2, purgeFrequency, purgeUnit);
  }

  public void store(T token) throws OAuthException {
    this.lock.writeLock().lock();
    try {
      // The check happens before the put, so replacing an existing key also fails when full; with
      // a capacity of 10000 and 10000 stored, any store throws.
      if (this.tokens.size() >= this.maxCapacity)
        throw OAuthException.error(OAuthErrorType.temporarily_unavailable, "Unable to store additional tokens");
      // Re-storing an existing key replaces the value but keeps its original position in the
      // iteration order.
      this.tokens.put(token.token(), token);
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public @Nullable T get(String token) {
    this.lock.readLock().lock();
    try {
      return this.tokens.get(token);
    } finally {
      this.lock.readLock().unlock();
    }
  }

  public @Nullable T remove(String token) {
    this.lock.writeLock().lock();
    try {
      return this.tokens.remove(token);
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  /**
   * Matches a token by its visible prefix and suffix plus the owning client and member, and
   * removes only the first match in insertion order.
   */
  public @Nullable T remove(String start, String end, String clientId, long memberId) {
    if (start == null || end == null) return null;  // start and end must not be null
    this.lock.writeLock().lock();
    try {
      Iterator<Map.Entry<String, T>> it = this.tokens.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, T> entry = it.next();
        T t = entry.getValue();
        if (memberId == t.getMemberId() && clientId.equals(t.getClientId()) && t.token().startsWith(start) && t.token().endsWith(end)) {
          it.remove();
          return t;
        }
      }
    } finally {
      this.lock.writeLock().unlock();
    }
    return null;
  }

  public int size() {
    this.lock.readLock().lock();
    try {
      return this.tokens.size();
    } finally {
      this.lock.readLock().unlock();
    }
  }

  public Collection<T> tokens() {
    this.lock.readLock().lock();
    try {
      // Returns an immutable snapshot, so later changes to the store do not affect it.
      return List.copyOf(this.tokens.values());
    } finally {
      this.lock.readLock().unlock();
    }
  }

  /**
   * Return a list of tokens in the specified range.
   *
   * @param from starting index (0-based)
   * @param to   exclusive end index
   * @return a list of tokens
   */
  public List<T> tokens(int from, int to) {
    if (from < 0) from = 0;
    if (to < from) return List.of();
    this.lock.readLock().lock();
    try {
      // Indexes follow insertion order; for example, from 2 and to 5 gives limit 3 and returns the
      // entries at positions 2, 3 and 4.
      int limit = to - from;
      // Covers from equal to to, which the earlier check lets through.
      if (limit <= 0) return List.of();
      ArrayList<T> out = new ArrayList<>(Math.min(limit, this.tokens.size()));
      int idx = 0;
      for (T t : this.tokens.values()) {
        // Stops early, so no entries past the end index are visited.
        if (idx >= to) break;
        if (idx >= from) {
          out.add(t);
        }
        idx++;
      }
      return out;
    } finally {
      this.lock.readLock().unlock();
    }
  }

  public int removeForClient(String clientId) {
    this.lock.writeLock().lock();
    try {
      int count = 0;
      Iterator<T> it = this.tokens.values().iterator();
      while (it.hasNext()) {
        T t = it.next();
        if (clientId.equals(t.getClientId())) {
          it.remove();
          count++;
        }
      }
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public int removeForMember(long memberId) {
    this.lock.writeLock().lock();
    try {
      int count = 0;
      Iterator<T> it = this.tokens.values().iterator();
      while (it.hasNext()) {
        T t = it.next();
        if (memberId == t.getMemberId()) {
          it.remove();
          count++;
        }
      }
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public int getMaxCapacity() {
    return this.maxCapacity;
  }

  public int purge() {
    // Taken before acquiring the lock, so every token is compared against the same instant and
    // lastPurged records that instant.
    OffsetDateTime now = OffsetDateTime.now();
    this.lock.writeLock().lock();
    try {
      int count = 0;
      Iterator<T> it = this.tokens.values().iterator();
      while (it.hasNext()) {
        T t = it.next();
        if (t.hasExpiredAt(now)) {
          it.remove();
          count++;
        }
      }
      // Set even when nothing was removed, so it records the last run rather than the last
      // removal.
      this.lastPurged = now;
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public @Nullable OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  public int removeAll() {
    this.lock.writeLock().lock();
    try {
      int count = this.tokens.size();
      this.tokens.clear();
      return count;
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  // Stops the scavenger thread
  public void destroy() {
    // Prevents future runs; a purge already in progress still completes.
    this.scheduler.shutdown();
  }

  /**
   * Scavenges the store for expired tokens.
   */
  private class Scavenger implements Runnable {

    private final MemoryTokenStorage<T> manager;

    Scavenger(final MemoryTokenStorage<T> manager) {
      this.manager = manager;
    }

    @Override
    public void run() {
      try {
        // Catching runtime failures matters: a periodic task that throws is not run again by the
        // scheduled executor.
        this.manager.purge();
      } catch (RuntimeException ex) {
        LoggerFactory.getLogger(getClass()).error("Unable to purge expired tokens", ex);
      }
    }
  }
}

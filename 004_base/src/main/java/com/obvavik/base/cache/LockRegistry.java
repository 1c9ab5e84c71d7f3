package com.obvavik.base.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out per-key read/write locks and drops each key's entry once no handle references it, so
 * the map only holds keys that are currently locked or being waited on.
 */
public final class LockRegistry {

  private static final class LockEntry {
    final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final AtomicInteger refCount = new AtomicInteger(0);
  }

  private final ConcurrentHashMap<Object, LockEntry> locks = new ConcurrentHashMap<>();

  /**
   * Acquire a shared read lock for a particular key
   *
   * Many readers can hold the read lock concurrently, but no writers can hold their lock until all
   * readers have released theirs
   *
   * @param key the key for which to acquire the lock
   *
   * @return an `AutoCloseableLock` which MUST be closed after use
   */
  public AutoCloseableLock acquireReadLock(Object key) {
    var entry = retainEntry(key);
    // The reference is taken before blocking on the lock, so a waiting thread keeps the entry
    // alive while the current holder releases it.
    entry.rwLock.readLock().lock();
    return new AutoCloseableLock(key, entry, entry.rwLock.readLock());
  }

  /**
   * Acquire an exclusive write lock for a particular key
   *
   * Only 1 writer can hold the write lock at a particular time
   *
   * @param key the key for which to acquire the lock
   *
   * @return an `AutoCloseableLock` which MUST be closed after use
   */
  public AutoCloseableLock acquireWriteLock(Object key) {
    var entry = retainEntry(key);
    entry.rwLock.writeLock().lock();
    return new AutoCloseableLock(key, entry, entry.rwLock.writeLock());
  }

  /**
   * The count is raised inside compute, atomically with the lookup, so a concurrent release cannot
   * remove the entry between lookup and increment and leave two threads locking different entries
   * for one key.
   */
  private LockEntry retainEntry(Object key) {
    return locks.compute(key, (k, existing) -> {
      var entry = (existing != null) ? existing : new LockEntry();
      entry.refCount.incrementAndGet();
      return entry;
    });
  }

  public final class AutoCloseableLock implements AutoCloseable {
    private final Object key;
    private final LockEntry entry;
    private final Lock heldLock; // read or write lock depending on acquisition method
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private AutoCloseableLock(Object key, LockEntry entry, Lock heldLock) {
      this.key = key;
      this.entry = entry;
      this.heldLock = heldLock;
    }

    @Override
    public void close() {
      // Closing twice is a no-op; without this guard a second close would unlock again and
      // decrement the count twice.
      if (!closed.compareAndSet(false, true)) {
        return;
      }

      // Always release entry refcount - even if unlocking fails
      try {
        heldLock.unlock();
      } finally {
        releaseEntry(key, entry);
      }
    }

    private void releaseEntry(Object key, LockEntry entry) {
      // Removing the entry inside compute keeps the decrement and the removal atomic with respect
      // to retainEntry on the same key.
      locks.compute(key, (k, existing) -> {
        if (existing == null)
          throw new IllegalStateException("No lock entry found for key: " + key);
        if (existing != entry)
          throw new IllegalStateException("Lock entry mismatch for key: " + key);
        int remaining = entry.refCount.decrementAndGet();
        if (remaining < 0)
          throw new IllegalStateException("refCount went below zero for key: " + key);
        // Returning null from compute deletes the mapping, so the next acquire for this key
        // creates a fresh entry.
        return (remaining == 0) ? null : existing; // remove when unused
      });
    }
  }
}

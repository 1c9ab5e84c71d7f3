package com.obvavik.publisher.utils;

import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.core.PublishManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that periodically delete old working and session folders.
 *
 *
 */
public final class FilesCleanerThread implements Runnable {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FilesCleanerThread.class);

  /**
   * Sleep delay between 2 clean up
   */
  private static final long SLEEP_DELAY_MS = 1_800_000L; // 30 mins

  /**
   * The shared executor for the cleaner threads.
   */
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
    // Only touched from pool threads being created, and at most two cleaners exist, so the counter
    // yields names ending in 1 and 2.
    private int counter = 1;
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "ps-files-cleaner-"+ this.counter++);
      // Daemon threads so a cleaner still sleeping never keeps the JVM alive at shutdown.
      t.setDaemon(true);
      t.setUncaughtExceptionHandler((thread, ex) -> LOGGER.error("Uncaught exception in {}", thread.getName(), ex));
      return t;
    }

  });

  /**
   * The list of current files cleaners
   */
  private static final Map<String, FilesCleanerThread> CLEANERS = new HashMap<>();

  /**
   * The internal cleaner for this thread.
   */
  private final FilesCleaner cleaner;

  /**
   * Stores the last date where the clean up was made
   */
  private long lastCleanUpDate = -1;

  /**
   * Indicate whether this thread should terminate.
   */
  private boolean shouldStop = false;

  private FilesCleanerThread(FilesCleaner cleaner) {
    this.cleaner = cleaner;
  }

  @Override
  public void run() {
    // The flag is set by stopAllFilesCleaner from another thread; the interrupt from shutdownNow
    // is what actually ends the sleep.
    while (!this.shouldStop) {
      try {
        Thread.sleep(SLEEP_DELAY_MS);
      } catch (InterruptedException ex) {
        // An interrupt after shouldStop was set is the normal stop path, so only an unexpected
        // interrupt is logged.
        if (!this.shouldStop) {
          LOGGER.error("Files cleaner thread was interrupted", ex);
        }
        return;
      }
      // Waking every 30 minutes but cleaning at most once per 24 hours; the first wake always
      // cleans because lastCleanUpDate starts at -1.
      long twentyFourHoursAgo = Instant.now().minus(24, ChronoUnit.HOURS).toEpochMilli();
      if (this.lastCleanUpDate < twentyFourHoursAgo) {
        this.cleaner.clean();
        this.lastCleanUpDate = System.currentTimeMillis();
      }
    }
  }

  /**
   * Creates and start a session files cleaner.
   * Does nothing if a cleaner is currently running.
   */
  public static void startSessionFilesCleaner() {
    startFilesCleaner("session", new SessionFilesCleaner());
  }

  /**
   * Creates and start a working files cleaner.
   * Does nothing if a cleaner is currently running.
   */
  public static void startWorkingFilesCleaner() {
    startFilesCleaner("working", new WorkingFilesCleaner());
  }

  private static void startFilesCleaner(String name, FilesCleaner cleaner) {
    // computeIfAbsent makes a second start with the same name a no-op, so each cleaner kind runs
    // at most once per executor.
    CLEANERS.computeIfAbsent(name, n -> {
      FilesCleanerThread t = new FilesCleanerThread(cleaner);
      EXECUTOR.execute(t);
      return t;
    });
  }

  /**
   * Stops the cleaner threads if running.
   */
  public static void stopAllFilesCleaner() {
    for (FilesCleanerThread cleaner : CLEANERS.values()) {
      cleaner.shouldStop = true;
    }
    // Interrupts the sleeping threads; after this the executor rejects new tasks, so no cleaner
    // can be restarted.
    EXECUTOR.shutdownNow();
  }

  private interface FilesCleaner {
    void clean();
  }

  /**
   * Directories always pass so they can be walked; files pass only if last modified before limit,
   * e.g. limit = now - 3 days.
   */
  private static FileFilter buildFileFilter(long limit) {
    return file -> {
      if (file.isFile()) {
        return file.lastModified() < limit;
      } else {
        return file.isDirectory();
      }
    };
  }

  /**
   * The cleaner responsible for cleaning the old working files.
   */
  private static class WorkingFilesCleaner implements FilesCleaner {

    private final File root;

    private FileFilter filter;

    /**
     * The filter built here is replaced at each clean, since a limit fixed at construction would
     * grow stale.
     */
    WorkingFilesCleaner() {
      this.root = new File(Settings.getContextPath(), "/WEB-INF/state/publish/working");
      long threeDaysAgo = Instant.now().minus(3, ChronoUnit.DAYS).toEpochMilli();
      this.filter = buildFileFilter(threeDaysAgo);
    }

    @Override
    public void clean() {
      // Age limit is relative to the time of each clean up
      long threeDaysAgo = Instant.now().minus(3, ChronoUnit.DAYS).toEpochMilli();
      this.filter = buildFileFilter(threeDaysAgo);
      clean(this.root, null);
    }

    /**
     * Returns false to abort the whole walk as soon as a working folder in use is met, so nothing
     * in use is touched. Only files inside a ps-upload, ps-group, ps-uri or ps-folder folder are
     * deleted.
     */
    private boolean clean(File folder, @Nullable File parentValidWorkingFolder) {
      if (!folder.exists()) return true;

      PublishManager pm = PublishManager.getInstance();

      File[] toClean = folder.listFiles(this.filter);
      if (toClean != null) {
        for (File f : toClean) {

          if (parentValidWorkingFolder != null) {
            // Checked before every entry, so a folder that comes into use mid-walk stops deletion
            // at once.
            if (pm.isWorkingFolderInUse(parentValidWorkingFolder)) return false;
            if (f.isFile())
              deleteAndLogError(f);
            else if (!clean(f, parentValidWorkingFolder)) return false;
          }

          // Clean files in valid working folder
          else if (isValidWorkingFolder(f)) {
            if (pm.isWorkingFolderInUse(f)) return false;
            else if (!clean(f, f)) return false;
          }

          // Keep going...
          else if (f.isDirectory() && !clean(f, null)) return false;
        }
      }

      // Listed after cleaning; the folder is removed only if now empty and it lies in or is a
      // valid working folder.
      String[] left = folder.list();

      // Empty folder...
      File wf = parentValidWorkingFolder != null ? parentValidWorkingFolder : isValidWorkingFolder(folder) ? folder : null;
      if (left != null && left.length == 0 && wf != null) {
        // Rechecked just before removal because use may have started during the walk.
        if (pm.isWorkingFolderInUse(wf)) return false;
        else deleteAndLogError(folder);
      }

      return true;
    }

    private boolean isValidWorkingFolder(File f)  {
      return f.isDirectory() && ("ps-upload".equals(f.getName()) || "ps-group".equals(f.getName()) || "ps-uri".equals(f.getName()) || "ps-folder".equals(f.getName()));
    }

  }

  /**
   * The cleaner responsible for cleaning the old session files.
   */
  private static class SessionFilesCleaner implements FilesCleaner {

    private final File root;

    private FileFilter filter;

    SessionFilesCleaner() {
      this.root = new File(Settings.getContextPath(), "/WEB-INF/state/publish/session");
      long twelveHoursAgo = Instant.now().minus(12, ChronoUnit.HOURS).toEpochMilli();
      this.filter = buildFileFilter(twelveHoursAgo);
    }

    @Override
    public void clean() {
      // The root itself is never deleted; only its subfolders are cleaned.
      if (!this.root.exists()) return;
      // Age limit is relative to the time of each clean up
      long twelveHoursAgo = Instant.now().minus(12, ChronoUnit.HOURS).toEpochMilli();
      this.filter = buildFileFilter(twelveHoursAgo);
      File[] toClean = this.root.listFiles();
      if (toClean != null) {
        for (File dir : toClean) {
          if (dir.isDirectory())
            clean(dir);
        }
      }
    }

    /**
     * Deletes files older than 12 hours at any depth, then removes each folder left empty,
     * including the top-level session folder.
     */
    private void clean(File folder) {
      File[] toClean = folder.listFiles(this.filter);
      if (toClean != null) {
        for (File f : toClean) {
          if (f.isFile())
            deleteAndLogError(f);
          else
            clean(f);
        }
      }
      String[] left = folder.list();
      // Empty folder...
      if (left != null && left.length == 0) deleteAndLogError(folder);
    }

  }

  /**
   * Deletes the specified file, logging any error.
   *
   * @param f the file to delete
   */
  private static void deleteAndLogError(File f) {
    // A file already gone is not an error, so concurrent removal is ignored.
    if (!f.exists()) return;
    try {
      Files.delete(f.toPath());
    } catch (IOException ex) {
      // Failures are only logged; the walk carries on with the next entry.
      LOGGER.error("Unable to delete file {} due to: {}", f.getName(), ex.getMessage());
    }
  }

}

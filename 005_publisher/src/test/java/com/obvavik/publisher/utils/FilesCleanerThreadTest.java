/*
 * Tests the two publish-folder cleaner threads against files written under WEB-INF/state/publish.
 * The clean step is private, so the tests build each nested cleaner by reflection and call its
 * clean method directly instead of waiting for the thread. "Old" files are backdated four days.
 * The working cleaner must spare files of a folder that a live run is using, so one test holds a
 * run open on a marker file and cleans before and after releasing it.
 */
package com.obvavik.publisher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.publisher.core.PublishManager;
import com.obvavik.publisher.core.PublishManagerTest;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The publish-folder cleaners that the program starts; they clean every 30 minutes, so the tests call a clean-up. */
class FilesCleanerThreadTest {

  /** Runs a clean-up of the cleaner ("Working" or "Session"). */
  private static void clean(String kind) throws Exception {
    // Builds the nested class name, for example FilesCleanerThread$WorkingFilesCleaner, and makes
    // both its no-argument constructor and clean() accessible.
    Constructor<?> c = Class.forName(FilesCleanerThread.class.getName() + "$" + kind + "FilesCleaner").getDeclaredConstructor();
    c.setAccessible(true);
    Method clean = c.getDeclaringClass().getDeclaredMethod("clean");
    clean.setAccessible(true);
    clean.invoke(c.newInstance());
  }

  /** Writes a file under the publish folder, four days old or new. */
  private static File file(String path, boolean old) throws Exception {
    File f = new File(TestWebApp.folder(), "WEB-INF/state/publish/" + path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), path);
    // Four days is 4 × 24 × 3,600,000 = 345,600,000 ms before now.
    if (old) f.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600_000L);
    return f;
  }

  @Test
  void theProgramStartsBothCleaners() {
    // The request makes sure the program has started before its threads are listed.
    TestWebApp.url("/");
    Map<String, Boolean> cleaners = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().startsWith("ps-files-cleaner-")).collect(Collectors.toMap(Thread::getName, Thread::isDaemon));
    // The map must hold exactly these two names, both daemon threads, so a third thread with the
    // same prefix would fail the test.
    assertEquals(Map.of("ps-files-cleaner-1", true, "ps-files-cleaner-2", true), cleaners);
  }

  @Test
  void workingCleanerDeletesOldFilesOfFoldersNotInUse() throws Exception {
    PublishManager pm = PublishManager.getInstance();
    // Runs left over from other tests could otherwise mark folders as in use.
    pm.peek(null).keySet().forEach(id -> pm.getProgressMessage(id, true)); // drops the finished runs
    File old = file("working/c73/a/ps-group/old.xml", true);
    File recent = file("working/c73/a/ps-group/recent.xml", false);
    File emptied = file("working/c73/b/ps-uri/sub/old.xml", true);
    // This file sits directly in its host folder, outside any ps-group or ps-uri folder, and is
    // expected to survive although it is old.
    File outside = file("working/c73/c/old.xml", true);
    clean("Working");
    assertTrue(!old.exists() && recent.exists() && outside.exists());
    // Deleting the only file also removes the emptied "sub" folder and its "ps-uri" parent.
    assertFalse(emptied.getParentFile().getParentFile().exists());
    // a folder is in use while a run works in it
    File used = file("working/c73/d/ps-group/old.xml", true);
    File go = new File(TestWebApp.folder(), "go-c73");
    // The run uses host c73 and group folder "/d", with its working folder inside d/ps-group, so
    // that folder counts as in use until the run ends.
    pm.publish("c73", PublishManagerTest.script("WEB-INF/state/test73", PublishManagerTest.waitFor(go)), "run", null, false,
        Map.of("ps-host", "c73", "ps-groupFolder", "/d", "ps-working", used.getParent() + "/run"));
    clean("Working");
    assertTrue(used.exists());
    Files.createFile(go.toPath());
    // Polls until the run completes, so the next clean-up sees the folder as free.
    PublishManagerTest.until("complete", () -> pm.getProgressMessage("c73", true).toString());
    clean("Working");
    assertFalse(used.exists());
  }

  @Test
  void sessionCleanerDeletesOldFilesAndEmptyFolders() throws Exception {
    File old = file("session/s73a/p/ps-working.zip", true);
    File recent = file("session/s73b/p/ps-working.zip", false);
    File oldToo = file("session/s73b/q/ps-working.zip", true);
    clean("Session");
    // Folder s73a loses its only file and goes away, while s73b keeps its recent file and loses
    // only its emptied "q" folder.
    assertFalse(old.getParentFile().getParentFile().exists() || oldToo.getParentFile().exists());
    assertTrue(recent.exists());
  }

}

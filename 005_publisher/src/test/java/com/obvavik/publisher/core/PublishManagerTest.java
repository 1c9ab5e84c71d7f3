/*
 * Drives PublishManager end to end. A test writes an Ant build file into the test web application,
 * starts it under a job ID, then polls its progress XML until a status appears and checks the
 * messages, the zipped working folder and cancellation. script, waitFor and until are public so
 * other tests can reuse them. properties builds the ps-* map that each run needs, with the working
 * folder derived from the host and group folder.
 */
package com.obvavik.publisher.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** A publish run with Ant in the background, through the PublishManager. */
public class PublishManagerTest {

  private static final PublishManager MANAGER = PublishManager.getInstance();

  /** Writes a build script (target "run") in the folder of the test web application. */
  public static File script(String folder, String body) throws Exception {
    Path file = TestWebApp.folder().toPath().resolve(folder + "/build.xml");
    Files.createDirectories(file.getParent());
    // The target is named "run" and is the default, matching the target name the tests pass to
    // publish.
    Files.writeString(file, "<project default=\"run\"><target name=\"run\">" + body + "</target></project>");
    return file.toFile();
  }

  /** @return a script body that waits until the file exists. */
  public static String waitFor(File go) {
    // Polls for the file every 50 ms for up to 30 s, so a test can keep a build running until it
    // creates the file.
    return "<waitfor maxwait=\"30\" maxwaitunit=\"second\" checkevery=\"50\"><available file=\"" + go + "\"/></waitfor>";
  }

  /** Repeats the call until its result shows the status; returns the last result. */
  public static String until(String status, Callable<String> call) throws Exception {
    // The loop starts from an empty string, so the call runs at least once, after a 50 ms sleep.
    String result = "";
    // Gives up after 200 tries and returns the last result, so the caller's assertion prints what
    // was last seen.
    for (int i = 0; i < 200 && !result.contains("<status>" + status + "</status>"); i++) {
      Thread.sleep(50);
      result = call.call();
    }
    return result;
  }

  private static Map<String, String> properties(String folder) {
    // Copied into a HashMap because Map.of is immutable and the zip test adds keys. Folder "/p70"
    // gives working/h70/p70/ps-group.
    return new HashMap<>(Map.of("ps-host", "h70", "ps-groupFolder", folder,
        "ps-working", new File(TestWebApp.folder(), "WEB-INF/state/publish/working/h70" + folder + "/ps-group").getPath()));
  }

  private static String peek(String id) {
    // Looks up the single job's message by its ID and returns its XML text.
    return MANAGER.peek(List.of(id)).get(id).toString();
  }

  @Test
  void publishRunsAntAndZipsTheWorkingFolder() throws Exception {
    // Echoes a bare progress number, then an escaped progress element, writes out/result.txt into
    // the working folder, and echoes the title parameter next to an ampersand.
    File script = script("WEB-INF/state/test70/zip", "<echo>40</echo><echo>&lt;progress percent=\"60\" text=\"Half\"/&gt;</echo>"
        + "<echo file=\"${ps-working}/out/result.txt\">done</echo><echo>${ps.param.title} &amp; done</echo>");
    Map<String, String> p = properties("/p70");
    String session = PublishManager.createSessionFolder("s70");
    p.putAll(Map.of("ps-sessionfolder", session, "ps-groupFolderNoPrefix", "/p70", "ps-engineUrl", "http://x/publish", "ps-param-title", "T70"));
    Files.createDirectories(Path.of(p.get("ps-working")));
    // A leftover file from an earlier run. The zip must hold only result.txt, so it must not end
    // up in the archive.
    Files.writeString(Path.of(p.get("ps-working"), "stale.txt"), "from an earlier run");
    MANAGER.publish("j70", script, "run", "info", true, p);
    String msg = until("complete", () -> peek("j70"));
    // only the newest progress is kept; echoed text is escaped
    assertTrue(msg.contains("progress=\"60\">Half</message>") && !msg.contains("progress=\"40\""), msg);
    // The test expects ps-param-title to reach Ant as ps.param.title, and the echoed "&" to come
    // back escaped.
    assertTrue(msg.contains("task=\"echo\">T70 &amp; done</message>"), msg);
    // The link is ps-engineUrl, then /session/, the session folder, ps-groupFolderNoPrefix and
    // ps-working.zip.
    String link = "<downloadWorkingLink>http://x/publish/session/" + session + "/p70/ps-working.zip</downloadWorkingLink>";
    assertTrue(msg.contains(link) && msg.endsWith("type=\"complete\">Publishing Complete</message></publish>"), msg);
    try (ZipFile zip = new ZipFile(new File(TestWebApp.folder(), "WEB-INF/state/publish/session/" + session + "/p70/ps-working.zip"))) {
      assertEquals("done", new String(zip.getInputStream(zip.getEntry("out/result.txt")).readAllBytes()));
      assertEquals(1, zip.size());
    }
    assertTrue(MANAGER.getProgressMessage("j70", true).toString().contains("Publishing Complete"));
    // The second read with true is expected to show the job as not running, so the complete
    // message is gone after being read once.
    assertTrue(MANAGER.getProgressMessage("j70", true).toString().contains("Publishing Action Not Running"));
  }

  @Test
  void failedRunCancelAndDeliveredMessages() throws Exception {
    File script = script("WEB-INF/state/test70/fail", "<echo>before</echo><fail message=\"boom\"/>");
    MANAGER.publish("j70-fail", script, "run", "error", false, properties("/fail"));
    String msg = until("error", () -> peek("j70-fail"));
    assertTrue(msg.contains("type=\"error\">An error occurred while running the Ant script: boom")
        && msg.contains("type=\"fail\">Publishing Failed"), msg);
    // The run used log level "error", so the plain echo and target-start events must not appear.
    assertFalse(msg.contains("before") || msg.contains("target-start"), msg); // below the log level
    // a check delivers the messages, then only the last one is left, marked as logged
    assertTrue(MANAGER.getProgressMessage("j70-fail", false).toString().contains("boom"));
    String again = MANAGER.getProgressMessage("j70-fail", true).toString();
    assertTrue(!again.contains("boom") && again.contains("<message logged=\"true\" type=\"fail\">"), again);
    // cancelled through the object's properties
    File go = new File(TestWebApp.folder(), "go-j70");
    MANAGER.publish("j70-c", script("WEB-INF/state/test70/slow", waitFor(go) + "<echo>released</echo>"), "run", null, false, properties("/slow"));
    // Cancelled before the go file exists, so the build is still waiting when the cancel arrives.
    MANAGER.cancel(properties("/slow"));
    Files.createFile(go.toPath());
    // Creating the file would release the wait. The cancelled run must end without ever echoing
    // "released".
    assertFalse(until("cancel", () -> MANAGER.getProgressMessage(properties("/slow"), true).toString()).contains("released"));
  }

}

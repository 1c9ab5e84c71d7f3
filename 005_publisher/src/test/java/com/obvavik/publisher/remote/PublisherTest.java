/*
 * Tests the publish endpoint by sending form requests to the running program and reading back its
 * XML replies. Each test starts a run with "publish", then polls it with "check" until a final
 * status comes back, and then looks at the messages received or at the files the run wrote.
 * Scripts for project p69 are written under the template folder before they are called. A script
 * that waits for a marker file holds a run "in-progress" until the test creates that file.
 */
package com.obvavik.publisher.remote;

import static com.obvavik.publisher.core.PublishManagerTest.script;
import static com.obvavik.publisher.core.PublishManagerTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.publisher.core.PublishManagerTest;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The publish endpoint, through the running program. */
class PublisherTest {

  /**
   * Scripts are placed under this folder by source type and action; for example "folder/slow"
   * answers source-type "folder" with action "slow".
   */
  private static final String P69 = "WEB-INF/config/template/p69/";

  private static String call(String... nameValues) {
    return TestWebApp.request("POST", "/publish", nameValues).body();
  }

  /** Publishes with target "run" of a script of project p69, from a group folder. */
  private static String publish(String id, String folder, String source, String action) {
    // Target, project and host are fixed here, so the tests differ only in process ID, group
    // folder and the source type and action used to look up the script.
    return call("action", "publish", "target", "run", "source-projectname", "p69", "ps-host", "h",
        "ps-processId", id, "ps-groupFolder", folder, "source-type", source, "source-actiontype", action);
  }

  /** Checks the process until its status is the one given; returns all the messages received. */
  private static String checkUntil(String id, String status) throws Exception {
    StringBuilder all = new StringBuilder();
    // Each check reply is appended to one shared builder and the whole text is returned, so the
    // caller sees every message of the run and not only the last.
    return until(status, () -> all.append(call("action", "check", "ps-processId", id)).toString());
  }

  @Test
  void publishFolderExportOfDefaultProject() throws Exception {
    String start = call("action", "publish", "ps-processId", "j69", "target", "export", "source-projectname", "default",
        "source-type", "folder", "source-actiontype", "export", "ps-host", "localhost", "ps-groupFolder", "/j69", "ps-username", "ann");
    assertTrue(start.startsWith("<check><publish id=\"j69\""), start);
    String all = checkUntil("j69", "complete");
    assertTrue(all.contains("progress=\"100\"") && all.contains("Exported folder /j69") && all.contains("Publishing Complete"), all);
    // The export run writes its settings into the working folder, whose path combines the host
    // "localhost" and the process ID "j69".
    String xml = Files.readString(new File(TestWebApp.folder(), "WEB-INF/state/publish/working/localhost/j69/ps-group/export.xml").toPath());
    assertTrue(xml.contains("folder=\"/j69\"") && xml.contains("username=\"ann\""), xml);
  }

  @Test
  void findsTheScriptForSourceAndAction() throws Exception {
    script(P69 + "folder/upload-preview", "");
    script(P69 + "url/default/export", "");
    // upload falls back to upload-preview; a URL without URL type takes the default one
    assertTrue(publish("j69-up", "/j69-up", "folder", "upload").startsWith("<check><publish id=\"j69-up\"><parameters>"));
    assertTrue(publish("j69-url", "/j69-url", "url", "export").startsWith("<check><publish id=\"j69-url\"><parameters>"));
    // No script matches "folder/print" and there is no fallback for it, so the reply carries an
    // error status.
    String none = publish("j69-none", "/j69-none", "folder", "print");
    assertTrue(none.contains("Publish Script Not Found") && none.contains("<status>error</status>"), none);
    // a project name can't lead out of the templates
    assertEquals(500, TestWebApp.request("GET", "/publish", "action", "publish", "target", "run",
        "source-projectname", "..", "source-type", "folder", "source-actiontype", "export").statusCode());
    // An unknown action is refused with 400, and so is a publish with only a process ID.
    assertEquals(400, TestWebApp.request("GET", "/publish", "action", "print").statusCode());
    assertEquals(400, TestWebApp.request("GET", "/publish", "action", "publish", "ps-processId", "j69-x").statusCode());
  }

  @Test
  void oneRunPerObjectPeekAndCancel() throws Exception {
    // The script blocks until the file "go-j69" exists and only then echoes "released", which
    // keeps j69-a in progress while the test works.
    script(P69 + "folder/slow", PublishManagerTest.waitFor(new File(TestWebApp.folder(), "go-j69")) + "<echo>released</echo>");
    assertTrue(publish("j69-a", "/slow", "folder", "slow").contains("<check><publish id=\"j69-a\""));
    // A second run on the same group folder "/slow" is refused, and the reply names the running
    // job j69-a.
    String again = publish("j69-b", "/slow", "folder", "slow");
    assertTrue(again.contains("Publishing Already Running") && again.contains("<other-job id=\"j69-a\" status=\"in-progress\""), again);
    String peek = call("action", "peek", "ps-processId", "j69-a");
    assertTrue(peek.startsWith("<peeks><publish id=\"j69-a\"") && peek.contains("<status>in-progress</status>"), peek);
    assertTrue(call("action", "cancel", "ps-processId", "j69-a").startsWith("<cancel><publish id=\"j69-a\""));
    // The file is created only after the cancel, so a cancelled run must not reach the echo; the
    // assertion on "released" checks this.
    Files.createFile(new File(TestWebApp.folder(), "go-j69").toPath());
    String all = checkUntil("j69-a", "cancel");
    assertTrue(all.contains("Publishing Cancelled") && !all.contains("released"), all);
    // Once the cancel status has been read, a further check reports that the action is no longer
    // running.
    assertTrue(call("action", "check", "ps-processId", "j69-a").contains("Publishing Action Not Running"));
    // the object is free again once its run is over
    assertTrue(publish("j69-c", "/slow", "folder", "slow").startsWith("<check><publish id=\"j69-c\""));
    assertTrue(checkUntil("j69-c", "complete").contains("released"));
  }

}

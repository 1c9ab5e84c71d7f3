package com.obvavik.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The loading thread turns the files of a member's loading zone into documents.
 */
class LoadingThreadTest {

  static final String PSML = "<document level=\"portable\"><section id=\"title\"><fragment id=\"1\">"
      + "<heading level=\"1\">Report</heading></fragment></section></document>";

  @Test
  void loadsTheFilesOfTheZoneAsDocuments() throws Exception {
    TestWebApp.url("/");
    long member = TestWebApp.member("loader", "secret-loader-1");
    long group = TestWebApp.group("ld-team");
    TestWebApp.join(member, group, "");
    LoadingZone zone = zone("ld-team", member, "notes.txt", "Some notes", "docs/report.psml", PSML);
    String status = run(thread(zone, group, "http://localhost/ld/team", null));
    assertTrue(status.contains("status=\"COMPLETED\"") && status.contains("Successfully uploaded 3 documents"), status);
    assertEquals(List.of("/ld/team/docs", "/ld/team/docs/report.psml", "/ld/team/notes.txt"), paths("/ld/team/%"));
    assertEquals("Some notes", Files.readString(TestWebApp.folder().toPath().resolve("ld/team/notes.txt")));
    assertEquals(0, zone.baseDirectory().list().length);
  }

  @Test
  void refusesToOverwriteDocumentsUnlessAsked() throws Exception {
    TestWebApp.url("/");
    long member = TestWebApp.member("loader", "secret-loader-1");
    long group = TestWebApp.group("ldo-team");
    TestWebApp.join(member, group, "");
    run(thread(zone("ldo-team", member, "a.txt", "first"), group, "http://localhost/ldo/team", null));
    Path doc = TestWebApp.folder().toPath().resolve("ldo/team/a.txt");

    String status = run(thread(zone("ldo-team", member, "a.txt", "second"), group, "http://localhost/ldo/team", null));
    assertTrue(status.contains("status=\"FAILED\"") && status.contains("Documents already exist: a.txt"), status);
    assertEquals("first", Files.readString(doc));

    status = run(thread(zone("ldo-team", member, "a.txt", "second"), group, "http://localhost/ldo/team",
        LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED));
    assertTrue(status.contains("Overwrite confirmation needed") && status.contains("a.txt"), status);
    assertEquals("first", Files.readString(doc));

    status = run(thread(zone("ldo-team", member, "a.txt", "second"), group, "http://localhost/ldo/team",
        LoadingThread.OverwriteBehavior.OVERWRITE));
    assertTrue(status.contains("Successfully uploaded 1 document"), status);
    assertEquals("second", Files.readString(doc));
    assertEquals(List.of("/ldo/team/a.txt"), paths("/ldo/team/%"));

    assertTrue(run(thread(zone("ldo-team", member), group, "http://localhost/ldo/team", null)).contains("No files to load!"));
  }

  @Test
  void registersNothingWhenAPSMLDocumentIsInvalid() throws Exception {
    TestWebApp.url("/");
    long member = TestWebApp.member("loader", "secret-loader-1");
    long group = TestWebApp.group("ldv-team");
    TestWebApp.join(member, group, "");
    String status = run(thread(zone("ldv-team", member, "ok.txt", "fine", "bad.psml", "<document><section"),
        group, "http://localhost/ldv/team", null));
    assertTrue(status.contains("status=\"FAILED\"") && status.contains("Invalid PSML bad.psml"), status);
    assertEquals(List.of(), paths("/ldv/team/%"));
  }

  @Test
  void syncArchivesTheDocumentsLeftOutOfTheLoad() throws Exception {
    TestWebApp.url("/");
    long member = TestWebApp.member("loader", "secret-loader-1");
    long group = TestWebApp.group("lds-team");
    TestWebApp.join(member, group, "");
    run(thread(zone("lds-team", member, "a.txt", "a", "b.txt", "b"), group, "http://localhost/lds/team", null));
    LoadingThread sync = thread(zone("lds-team", member, "a.txt", "a2"), group, "http://localhost/lds/team",
        LoadingThread.OverwriteBehavior.OVERWRITE);
    sync.setSyncFolder(true);
    String status = run(sync);
    assertTrue(status.contains("status=\"COMPLETED\""), status);
    List<Object> paths = paths("/lds/team/%");
    assertTrue(paths.contains("/lds/team/a.txt") && !paths.contains("/lds/team/b.txt"), paths.toString());
    assertTrue(paths.stream().anyMatch(p -> p.toString().endsWith("/b.txt")), paths.toString());
  }

  /** @return the member's loading zone in the group, holding these files (paths and contents in pairs). */
  static LoadingZone zone(String group, long member, String... files) throws IOException {
    LoadingZone zone = new LoadingZone(group, group.substring(0, group.indexOf('-')), member, null);
    for (int i = 0; i + 1 < files.length; i += 2) {
      Path file = zone.baseDirectory().toPath().resolve(files[i]);
      Files.createDirectories(file.getParent());
      Files.writeString(file, files[i + 1]);
    }
    return zone;
  }

  /** @return a loading thread as the loading zone generator makes it. */
  static LoadingThread thread(LoadingZone zone, long groupId, String destination, LoadingThread.OverwriteBehavior overwrite)
      throws Exception {
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, groupId);
      LoadingThread thread = LoadingThreadFactory.createDefault("loader", true, group, zone);
      thread.setGroupowner(group.getOwnerDirectory());
      thread.setDestination(new URL(destination));
      thread.setMalwareScan(false);
      if (overwrite != null) thread.setOverwrite(overwrite);
      return thread;
    }
  }

  /** Runs the thread through the process manager and returns its final state. */
  static String run(ProcessThread thread) throws Exception {
    ProcessManager.getInstance().start(thread);
    for (int i = 0; i < 600 && !thread.isFinished(); i++) Thread.sleep(50);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    thread.toXML(xml);
    return xml.toString();
  }

  static List<Object> paths(String like) throws Exception {
    try (Database db = Database.open()) {
      return db.column("SELECT path FROM uri WHERE path LIKE ? ORDER BY path", like);
    }
  }

}

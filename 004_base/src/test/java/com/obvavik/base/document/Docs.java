package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.testing.TestWebApp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Documents for the tests, loaded as the program loads them: files put in a
 * member's loading zone, then a {@link LoadingThread} run by the {@link ProcessManager}.
 */
public final class Docs {

  private static final AtomicInteger UPLOADS = new AtomicInteger();

  private Docs() {
  }

  /** @return a PSML document with a title and a fragment per body, "1", "2", … */
  public static String psml(String title, String... bodies) {
    StringBuilder psml = new StringBuilder("<document level=\"portable\" type=\"default\"><documentinfo><uri title=\"")
        .append(title).append("\"/></documentinfo><section id=\"title\"><fragment id=\"0\"><heading level=\"1\">")
        .append(title).append("</heading></fragment></section><section id=\"content\">");
    for (int i = 0; i < bodies.length; i++) {
      psml.append("<fragment id=\"").append(i + 1).append("\">").append(bodies[i]).append("</fragment>");
    }
    return psml.append("</section></document>").toString();
  }

  /**
   * Loads files ("path", "content", …) into a group (made if needed) as a member of it, the
   * program running.
   *
   * @return the URI ID of the first file.
   */
  public static long load(String group, String username, String... pathContents) {
    TestWebApp.url("/");
    long memberId = TestWebApp.member(username, "secret-" + username);
    long groupId = TestWebApp.group(group);
    try (Database db = Database.open()) {
      Group grp = DatabaseQuery.getGroupById(db, groupId);
      if (DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, groupId, memberId) == null) {
        TestWebApp.join(memberId, groupId, "");
      }
      LoadingZone zone = new LoadingZone(grp.getName(), grp.getOwnerDirectory(), memberId, "t" + UPLOADS.incrementAndGet());
      for (int i = 0; i + 1 < pathContents.length; i += 2) {
        Path file = zone.baseDirectory().toPath().resolve(pathContents[i]);
        Files.createDirectories(file.getParent());
        Files.writeString(file, pathContents[i + 1], StandardCharsets.UTF_8);
      }
      String folder = GroupURIs.truncatePath(GroupURIRule.getURIString(GroupURIRule.getDefaultGroupURI(grp)));
      LoadingThread thread = LoadingThreadFactory.createDefault(username, true, grp, zone);
      thread.setDestination(URIRule.computeURL(folder, db));
      thread.setRemoveLoadingZone(true);
      thread.setOverwrite(LoadingThread.OverwriteBehavior.OVERWRITE);
      ProcessManager.getInstance().start(thread);
      for (int i = 0; i < 600 && !thread.isFinished(); i++) Thread.sleep(50);
      assertTrue(thread.isFinished());
      assertFalse(thread.hasError(), () -> thread.getName() + ": " + status(thread));
      URI uri = uri(db, group, pathContents[0]);
      assertNotNull(uri, pathContents[0]);
      return uri.getId();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return the URI of a file of a group's folder, or null. */
  public static URI uri(Database db, String group, String path) throws Exception {
    String url = "http://" + TestWebApp.HOST + GlobalSettings.getSitePrefix() + "/" + group.replace('-', '/') + "/" + path;
    return URIRule.getURIByURL(db, new URL(url));
  }

  /** @return the content as text. */
  public static String text(InputStream in) throws Exception {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String status(LoadingThread thread) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      thread.toXML(xml);
    } catch (java.io.IOException ex) {
      return ex.toString();
    }
    return xml.toString();
  }
}

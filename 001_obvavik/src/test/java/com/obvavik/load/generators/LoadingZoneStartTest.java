package com.obvavik.load.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.load.LoadingZone;
import com.obvavik.testing.TestWebApp;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The generator that starts a load from a loading zone. Through its host it stands behind
 * the licence check; its other tests begin behind the check.
 */
class LoadingZoneStartTest {

  private static final String PATH = "/service/groups/lzs-team/loadingzone/start";

  @Test
  void theHostRefusesItWithoutLicence() {
    TestWebApp.url("/");
    long member = TestWebApp.member("lzs-user", "secret-lzs-1");
    TestWebApp.join(member, TestWebApp.group("lzs-team"), "");
    TestWebApp.logout();
    assertEquals(400, TestWebApp.request("POST", PATH, "folder", "in").statusCode(), "no member");
    TestWebApp.request("POST", "/servlet/com.obvavik.member.Authenticate", "action", "login",
        "login-username", "lzs-user", "login-password", "secret-lzs-1");
    assertEquals(403, TestWebApp.request("POST", PATH, "folder", "in").statusCode());
    TestWebApp.logout();
  }

  @Test
  void startsALoadOfTheUploadIntoTheFolderAsked() throws Exception {
    TestWebApp.url("/");
    long member = TestWebApp.member("lzs-user", "secret-lzs-1");
    long group = TestWebApp.group("lzs-team");
    LoadingZone zone = new LoadingZone("lzs-team", "lzs", member, "up-1");
    Files.createDirectories(zone.baseDirectory().toPath());
    Files.writeString(zone.baseDirectory().toPath().resolve("memo.txt"), "memo");
    String[] res = process(member, group, "uploadid", "up-1", "folder", "/in*box/",
        "status", "In Progress", "priority", "High", "workflow-notify", "silent");
    assertEquals("ACCEPTED", res[0], res[1]);
    Matcher id = Pattern.compile("<load-start><thread id=\"([0-9a-f]+)\"").matcher(res[1]);
    assertTrue(id.find(), res[1]);
    ProcessThread thread = ProcessManager.getInstance().getThread(id.group(1));
    for (int i = 0; i < 600 && !thread.isFinished(); i++) Thread.sleep(50);
    assertFalse(thread.hasError());
    try (Database db = Database.open()) {
      assertEquals(1, db.count("SELECT COUNT(*) FROM uri WHERE path = '/lzs/team/in_box/memo.txt'"));
      assertEquals(1, db.count("SELECT COUNT(*) FROM xlink WHERE status = 'In Progress' AND priority = 'High' AND member_id = ?", member));
    }
    assertTrue(Files.isRegularFile(TestWebApp.folder().toPath().resolve("lzs/team/in_box/memo.txt")));
    assertFalse(Files.exists(zone.baseDirectory().toPath()), "the upload is removed once loaded");
  }

  @Test
  void refusesBadParameters() throws Exception {
    TestWebApp.url("/");
    long member = TestWebApp.member("lzs-user", "secret-lzs-1");
    long group = TestWebApp.group("lzs-team");
    String[][] cases = {
        {"Invalid uploadid", "uploadid", "../up"},
        {"An xmlspec is required for mode=preview", "mode", "preview"},
        {"Invalid xmlspec", "xmlspec", "<load"},
        {"Invalid workflow status", "status", "a,b"},
        {"Invalid assignedto", "status", "Initiated", "assignedto", "me"},
        {"Invalid due date", "status", "Initiated", "due", "soon"},
        {"The only content types allowed are", "status", "Initiated", "workflow-contenttype", "text/html"},
        {"Invalid destination url", "url", "nowhere"},
    };
    for (String[] c : cases) {
      String[] params = java.util.Arrays.copyOfRange(c, 1, c.length);
      String[] res = process(member, group, params);
      assertEquals("BAD_REQUEST", res[0], c[0]);
      assertTrue(res[2].startsWith(c[0]), c[0] + ": " + res[2]);
    }
    long bare;
    try (Database db = Database.open()) {
      db.execute("INSERT INTO grp (name, title, owner_directory) VALUES ('lzs-bare', 'Bare', 'lzs')");
      bare = DatabaseQuery.getGroupByName(db, "lzs-bare").getId();
    }
    String[] res = process(member, bare);
    assertEquals("SERVER_ERROR", res[0]);
    assertEquals("There is no default Group URI in the group.", res[2]);
  }

  /**
   * Runs the generator behind the permission check, as its host does after the check.
   *
   * @return the status, the output and the error message
   */
  static String[] process(long memberId, long groupId, String... nameValues) throws Exception {
    try (Database db = Database.open()) {
      Request req = new Request(db);
      req.setGroup(DatabaseQuery.getGroupById(db, groupId));
      req.setMember(DatabaseQuery.getMemberById(db, memberId));
      Map<String, String> params = new HashMap<>();
      for (int i = 0; i + 1 < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
      req.putParameters(params);
      Response res = new Response();
      req.getTransaction().begin();
      new LoadingZoneStart().process(req, res);
      req.getTransaction().commit();
      GeneratorStatus status = res.getStatus();
      return new String[] {status.name(), res.xml.toString(), String.valueOf(res.getMessage())};
    }
  }

  /** A generator request as the host's adaptor makes it, without an HTTP session or token. */
  static final class Request extends GeneratorRequestBase {

    Request(Database db) {
      setDatabase(db);
      setTransaction(new Transaction(db));
      setHostname(TestWebApp.HOST);
    }

    @Override
    public HttpServletRequest getHttpServletRequest() {
      return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
    }

    @Override
    public String getContent() {
      return null;
    }

    @Override
    public String getHeader(String name) {
      return null;
    }

    @Override
    public byte[] getData() {
      return null;
    }

    @Override
    public OutputType getOutputType() {
      return OutputType.XML;
    }
  }

  /** A generator response writing XML. */
  static final class Response extends GeneratorResponseBase {

    final XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    @Override
    public XMLWriter getXMLWriter() {
      return this.xml;
    }

    @Override
    public UniversalPrinter getUniversalWriter() {
      return new UniversalPrinter(new XMLOutputPrinter(this.xml));
    }

    @Override
    public PrintWriter getPrinter() {
      throw new UnsupportedOperationException();
    }
  }

}

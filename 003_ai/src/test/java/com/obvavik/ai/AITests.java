package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.embedding.AITestSettings;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.load.LoadingZone;
import com.obvavik.load.generators.LoadingZoneStart;
import com.obvavik.testing.TestWebApp;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * What the tests of the AI generators share: members, documents loaded as the program loads them,
 * and a generator run as the adaptor runs it, behind the permission check (which the licence check
 * closes for every generator).
 */
final class AITests {

  private AITests() {
  }

  /** Logs a member made by {@link #member} in through the program. */
  static void login(String username) {
    TestWebApp.logout();
    HttpResponse<String> login = TestWebApp.request("POST", "/servlet/com.obvavik.member.Authenticate", "action", "login",
        "login-username", username, "login-password", "secret-" + username);
    assertEquals(200, login.statusCode(), login.body());
  }

  /**
   * Loads a file into a group's folder through the loading zone, as the loading zone generator
   * does for a member of the group once its permission check has passed.
   *
   * @return the URI of the loaded file
   */
  static URI load(long memberId, String groupName, String name, String content) throws Exception {
    long groupId = TestWebApp.group(groupName);
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, groupId);
      Path zone = new LoadingZone(group.getName(), group.getOwnerDirectory(), memberId, null).baseDirectory().toPath();
      Files.createDirectories(zone);
      Files.writeString(zone.resolve(name), content);
    }
    Result start = process(new LoadingZoneStart(), memberId, "group", Long.toString(groupId));
    assertEquals(GeneratorStatus.ACCEPTED, start.status(), start.toString());
    awaitThread(start);
    try (Database db = Database.open()) {
      String path = GlobalSettings.getSitePrefix() + "/" + groupName.replace('-', '/') + "/" + name;
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", TestWebApp.HOST, 80, path);
      assertNotNull(uri, "Not loaded: " + path);
      return uri;
    }
  }

  /** Waits until the process thread that a generator started (its ID in the output) has finished. */
  static void awaitThread(Result started) {
    Matcher id = Pattern.compile("<thread id=\"([^\"]+)\"").matcher(started.xml());
    assertTrue(id.find(), started.xml());
    AITestSettings.await("thread " + id.group(1) + " finishes", () -> {
      ProcessThread thread = ProcessManager.getInstance().getThread(id.group(1));
      return thread == null || thread.isFinished();
    });
  }

  /**
   * @return whether the generator's own permission check lets the member in, before the licence
   *         check that the host adds
   */
  static boolean allowed(SingleCheck generator, long memberId, String... nameValues) throws Exception {
    try (Database db = Database.open()) {
      Request req = request(db, memberId, nameValues);
      PermissionCheck check = generator.getPermissionCheck(req);
      return PermissionManager.check(memberId, new UserDetailsManager().get(db, memberId, false), db, new Permissions(), check);
    }
  }

  /** @return a PSML document: a title, then one fragment a paragraph */
  static String psml(String title, String... paragraphs) {
    StringBuilder psml = new StringBuilder("<document level=\"portable\"><documentinfo><uri title=\"" + title
        + "\"/></documentinfo><section id=\"title\"><fragment id=\"1\"><heading level=\"1\">" + title
        + "</heading></fragment></section><section id=\"content\">");
    for (int i = 0; i < paragraphs.length; i++) {
      psml.append("<fragment id=\"").append(i + 2).append("\"><para>").append(paragraphs[i]).append("</para></fragment>");
    }
    return psml.append("</section></document>").toString();
  }

  /** @return how many times the part occurs in the text */
  static int count(String text, String part) {
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  /** A member with a password "secret-" + username. */
  static long member(String username) {
    return TestWebApp.member(username, "secret-" + username);
  }

  /** The output of a generator run. */
  record Result(GeneratorStatus status, @Nullable String message, String xml) {
  }

  /**
   * Runs a generator's process as the adaptor does once the permission check has passed.
   *
   * @param nameValues parameters in pairs; "group" and "uri" are IDs
   */
  static Result process(Generator generator, long memberId, String... nameValues) throws Exception {
    try (Database db = Database.open()) {
      Request req = request(db, memberId, nameValues);
      Response res = new Response();
      req.getTransaction().begin();
      generator.process(req, res);
      req.getTransaction().commit();
      return new Result(res.getStatus(), res.getMessage(), res.xml.toString());
    }
  }

  private static Request request(Database db, long memberId, String... nameValues) throws Exception {
    Map<String, String> parameters = new HashMap<>();
    for (int i = 0; i + 1 < nameValues.length; i += 2) parameters.put(nameValues[i], nameValues[i + 1]);
    Member member = DatabaseQuery.getMemberById(db, memberId);
    Request req = new Request(member);
    req.putParameters(parameters);
    req.setDatabase(db);
    req.setTransaction(new Transaction(db));
    req.setHostname(TestWebApp.HOST);
    req.setMember(member);
    if (parameters.containsKey("group")) req.setGroup(DatabaseQuery.getGroupById(db, Long.parseLong(parameters.get("group"))));
    if (parameters.containsKey("uri")) req.setURI(DatabaseQuery.getURIById(db, Long.parseLong(parameters.get("uri"))));
    return req;
  }

  private static final class Request extends GeneratorRequestBase {
    private final Member member;

    Request(Member member) {
      this.member = member;
    }

    @Override
    public Member getAuthenticatedMember() {
      return this.member;
    }

    /** A request without session, attributes or headers. */
    @Override
    public HttpServletRequest getHttpServletRequest() {
      return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
          (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
              : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
    }

    @Override
    public @Nullable String getContent() {
      return null;
    }

    @Override
    public @Nullable String getHeader(String name) {
      return null;
    }

    @Override
    public byte @Nullable [] getData() {
      return null;
    }

    @Override
    public OutputType getOutputType() {
      return OutputType.XML;
    }
  }

  private static final class Response extends GeneratorResponseBase {
    private final XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    private @Nullable UniversalPrinter printer;

    @Override
    public XMLWriter getXMLWriter() {
      return this.xml;
    }

    @Override
    public UniversalPrinter getUniversalWriter() {
      if (this.printer == null) this.printer = new UniversalPrinter(new XMLOutputPrinter(this.xml));
      return this.printer;
    }

    @Override
    @Deprecated
    public PrintWriter getPrinter() {
      throw new UnsupportedOperationException();
    }
  }

}

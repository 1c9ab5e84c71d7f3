package com.obvavik.testing;

import com.obvavik.Initialize;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.ArgonPassword;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The program as the tests run it, one per test run: a copy of the web application under
 * {@code target/test-webapp} whose settings point at this machine, its database, the program
 * started in Jetty from its own {@code web.xml}, and a mailbox that receives the mail it sends.
 *
 * <p>Groups and members are made behind the licence check, which refuses to create groups without
 * a licence: the rows are written as the program's own group creation writes them.
 */
public final class TestWebApp {

  /** The mail that the program sent. */
  public static final List<MimeMessage> OUTBOX = new CopyOnWriteArrayList<>();

  /** The host of the groups' folders. */
  public static final String HOST = "localhost";

  private static File folder;
  private static int incomingMailPort;
  private static SMTPServer mailbox;
  private static Server server;
  private static String base;
  private static final Browser BROWSER = new Browser();

  private TestWebApp() {
  }

  /**
   * Copies the web application, sets its settings and opens its database (once).
   *
   * @return the web application folder.
   */
  public static synchronized File folder() {
    // Prepared once per test run: later calls, from any test class, get the same folder and
    // database.
    if (folder != null) return folder;
    try {
      Path source = Path.of("001_obvavik/src/main/webapp");
      Path target = Path.of("target/test-webapp");
      // Files.walk lists a folder before its contents, so the reversed order deletes files before
      // their folders, as File.delete removes only empty folders.
      if (Files.exists(target)) try (Stream<Path> paths = Files.walk(target)) {
        paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
      }
      try (Stream<Path> paths = Files.walk(source)) {
        // The walk starts with the source folder itself, whose relative path is empty, so the
        // target folder is made first.
        for (Path p : (Iterable<Path>) paths::iterator) {
          Path to = target.resolve(source.relativize(p).toString());
          if (Files.isDirectory(p)) Files.createDirectories(to);
          else Files.copy(p, to);
        }
      }
      Session session = Session.getInstance(new Properties());
      // Port 0 lets the system choose the port; getPortAllocated gives it once the server has
      // started.
      mailbox = SMTPServer.port(0).messageHandler((context, from, to, data) -> {
        try {
          // Mail arrives on the mail server's threads while tests read OUTBOX, hence the
          // copy-on-write list.
          OUTBOX.add(new MimeMessage(session, new ByteArrayInputStream(data)));
        } catch (jakarta.mail.MessagingException ex) {
          throw new IllegalStateException(ex);
        }
      }).build();
      mailbox.start();
      incomingMailPort = freePort();
      // Appended after the copied settings, so the program sends to the test mailbox and keeps its
      // database under the test folder.
      Files.writeString(target.resolve("WEB-INF/config/global.properties"), "\n# tests\n"
          + "smtpServerAddress=localhost\nsmtpServerPort=" + mailbox.getPortAllocated() + "\n"
          + "smtpIncomingPort=" + incomingMailPort + "\n"
          + "sitePrefix=/\n"
          + "databasePath=WEB-INF/state/database/test\n", StandardOpenOption.APPEND);
      // Absolute, so the settings and Jetty see the same folder whatever the working directory.
      folder = target.toFile().getAbsoluteFile();
      // Settings come before the database, as the settings file written above names the database
      // path.
      Settings.init(folder);
      Database.init();
      try (Database db = Database.open()) {
        // MERGE keeps a single row for the host even if it is already there.
        db.execute("MERGE INTO host (name) KEY (name) VALUES ('" + HOST + "')");
      }
      return folder;
    } catch (Exception ex) {
      // Unchecked, so tests can call this without a throws clause.
      throw new IllegalStateException("Unable to prepare the test web application", ex);
    }
  }

  /** @return the port of the program's incoming mail server. */
  public static int incomingMailPort() {
    // Makes sure the port was chosen and written to the settings.
    folder();
    return incomingMailPort;
  }

  /**
   * Starts the program in Jetty (once) and waits until its start-up modules have run.
   *
   * @param path A path on the server, starting with '/'.
   *
   * @return the URL of that path.
   */
  public static synchronized String url(String path) {
    // The server is stored only after it has started, so a failed start is tried again on the next
    // call.
    if (server == null) {
      File webapp = folder();
      try {
        // Port 0: Jetty takes a free port, read from its connector below.
        Server s = new Server(0);
        WebAppContext context = new WebAppContext(webapp.getPath(), "/");
        // Classes are loaded from the test class path first, so the program and the tests share
        // one copy of their static state, such as Initialize.
        context.setParentLoaderPriority(true);
        s.setHandler(context);
        s.start();
        server = s;
        base = "http://localhost:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
        // Waits at most 600 × 50 ms = 30 s, then goes on even if start-up hasn't finished.
        for (int i = 0; i < 600 && !Initialize.thread().isFinished(); i++) Thread.sleep(50);
      } catch (Exception ex) {
        throw new IllegalStateException("Unable to start the program", ex);
      }
    }
    return base + path;
  }

  /**
   * Sends a request to the running program, in the session of the tests that use no {@link Browser} of
   * their own.
   *
   * @see Browser#send(String, String, String...)
   */
  public static HttpResponse<String> request(String method, String path, String... nameValues) {
    return BROWSER.send(method, path, nameValues);
  }

  /** Forgets the session cookies of {@link #request}. */
  public static void logout() {
    // The next request starts a new session, as no member logged in.
    BROWSER.cookies.getCookieStore().removeAll();
  }

  /**
   * Makes a member that can log in with a password, or returns the one with that name.
   *
   * @return the member's ID.
   */
  public static long member(String username, String password) {
    folder();
    try (Database db = Database.open()) {
      Member found = DatabaseQuery.getMemberByUsername(db, username);
      if (found != null) return found.getId();
      String stored = ArgonPassword.getInstance("a1:8:1").hash(password);
      db.execute("INSERT INTO member (username, email, first_name, surname, password, created, activated)"
          + " VALUES (?, ?, ?, 'Tester', ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)",
          username, username + "@example.org", username, stored);
      // Read back to get the ID the database gave the row.
      return DatabaseQuery.getMemberByUsername(db, username).getId();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Makes a project, or a group of a project ("project-group"), with its folder (and, for a group,
   * its general discussion folder), as the program's group creation does, or returns the one with
   * that name.
   *
   * @return the group's ID.
   */
  public static long group(String name) {
    folder();
    try (Database db = Database.open()) {
      Group found = DatabaseQuery.getGroupByName(db, name);
      if (found != null) return found.getId();
      Transaction tr = new Transaction(db);
      tr.begin();
      // A name without '-' is a project; otherwise the part before the first '-' is the project:
      // "p72b-team" belongs to "p72b".
      boolean project = !name.contains("-");
      String projectName = project ? name : name.substring(0, name.indexOf('-'));
      Group grp = Group.create(db);
      grp.setName(name);
      grp.setTitle("Group " + name);
      grp.setDescription("Test group " + name);
      grp.setControlGroupName(name);
      grp.setOwner("Tester");
      grp.setOwnerDirectory(projectName);
      grp.setFlags(project ? "f" : "");
      grp = grp.insert(db);
      Group pub = GroupRule.getPublicGroup(db);
      Collection<GroupURI> pubGuris = pub.getGroupURIsCol();
      String path = GlobalSettings.getSitePrefix() + "/" + name.replace('-', '/') + (project ? "/%" : "/*");
      GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pubGuris, grp, grp.getGroupURIsCol(),
          "http", HOST, 80, path, true, !project);
      // Only a group gets the general discussion URI, and it needs the ID that the insert gave.
      if (!project) GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, pubGuris, grp, grp.getGroupURIsCol(),
          "http", HOST, 80, GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + grp.getId() + "/*", true, false);
      tr.commit();
      new File(folder, path.substring(GlobalSettings.getSitePrefix().length(), path.length() - 2)).mkdirs();
      return grp.getId();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Makes a member a member of a group.
   *
   * @param editorFlags null for a reviewer, "" for a contributor, "e" for a manager, "a" for an approver.
   */
  public static void join(long memberId, long groupId, String editorFlags) {
    // Each call inserts a new membership; the member and the group must already exist.
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = DatabaseQuery.getGroupById(db, groupId);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setListed(Boolean.TRUE);
      mfg.setNotification("Immediate");
      mfg.setMember(DatabaseQuery.getMemberById(db, memberId));
      // Null flags make a reviewer: not an editor at all.
      mfg.setEditor(editorFlags != null);
      mfg.setEditorFlags(editorFlags);
      grp.addMembersForGroup(mfg);
      mfg.insert(db);
      tr.commit();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return a free TCP port on this machine. */
  public static int freePort() throws IOException {
    // The socket closes on return, leaving the port free for the program to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

}

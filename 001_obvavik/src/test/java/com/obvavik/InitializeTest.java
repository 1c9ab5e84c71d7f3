package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.lifecycle.InitializeThread;
import com.obvavik.lifecycle.LifeCycleTask;
import com.obvavik.testing.TestWebApp;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;

/**
 * The container starts {@link Initialize}, which runs the nine modules in order, and stops
 * them in reverse order. The stop is tried on a second copy of the program, in a class loader of
 * its own, so that the shared program keeps running.
 */
class InitializeTest {

  /** What each module logs when it stops, in the order of the modules. */
  private static final List<String> STOPS = List.of("Flushing cache to disk", "Database closed",
      "Publication update thread stopped", "Incoming mail server stopped", "Stopping background processes", "Stopping embedding scheduler");

  @Test
  void startsTheNineModulesInOrder() throws IOException {
    TestWebApp.url("/");
    InitializeThread thread = Initialize.thread();
    assertEquals(List.of("cache", "system", "indexing", "webhook", "mail", "process", "oauth", "ai", "help"),
        thread.modules().stream().map(LifeCycleTask::name).toList());
    assertTrue(status(thread).contains("status=\"COMPLETED\"") && status(thread).contains(">Initialized<"), status(thread));
  }

  @Test
  void aModuleThatFailsToStartLeavesTheOthersToStart() throws Exception {
    TestWebApp.url("/");
    List<String> started = new ArrayList<>();
    List<LifeCycleTask> modules = new ArrayList<>();
    for (String name : List.of("one", "broken", "three")) {
      modules.add(new LifeCycleTask() {
        public String name() {
          return name;
        }
        public void init(javax.servlet.ServletContext context) {
          started.add(name);
          if (name.equals("broken")) throw new IllegalStateException("no luck");
        }
        public void stop(javax.servlet.ServletContext context) {
        }
      });
    }
    InitializeThread thread = new InitializeThread(null, modules);
    ProcessManager.getInstance().start(thread);
    for (int i = 0; i < 100 && !thread.isFinished(); i++) Thread.sleep(20);
    assertEquals(List.of("one", "broken", "three"), started);
    assertTrue(status(thread).contains("status=\"COMPLETED\"") && status(thread).contains("Initialized with errors in: broken"), status(thread));
  }

  @Test
  void stopsTheModulesInReverseOrderKeepingTheCachesOnDisk() throws Exception {
    TestWebApp.folder();
    Path webapp = Path.of("target/test-webapp-stop").toAbsolutePath();
    copy(Path.of("001_obvavik/src/main/webapp"), webapp);
    int incoming = TestWebApp.freePort();
    Files.writeString(webapp.resolve("WEB-INF/config/global.properties"), "\nsmtpServerPort=" + TestWebApp.freePort()
        + "\nsmtpIncomingPort=" + incoming + "\ndatabasePath=WEB-INF/state/database/stop\n", StandardOpenOption.APPEND);
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    List<URL> urls = new ArrayList<>();
    for (String p : path) urls.add(new File(p).toURI().toURL());
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
      @SuppressWarnings("unchecked")
      Function<String, List<String>> program = (Function<String, List<String>>)
          loader.loadClass(Program.class.getName()).getConstructor().newInstance();
      List<String> seen = program.apply(webapp + "," + incoming);
      assertTrue(seen.get(0).contains(">Initialized<"), seen.get(0));
      assertEquals(List.of("incoming mail open", "picture 200", "stopped: " + STOPS.reversed(),
          "incoming mail closed", "database closed", "processes refused", "picture kept on disk"), seen.subList(1, seen.size()));
    }
  }

  /** The program in a class loader of its own: starts and stops it in Jetty and tells what it saw. */
  public static final class Program implements Function<String, List<String>> {

    @Override
    public List<String> apply(String args) {
      String webapp = args.split(",")[0];
      int incoming = Integer.parseInt(args.split(",")[1]);
      List<String> seen = new ArrayList<>();
      ClassLoader caller = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(Program.class.getClassLoader());
      try {
        Class.forName("org.h2.Driver");
        Server server = new Server(0);
        server.setHandler(new WebAppContext(webapp, "/"));
        server.start();
        for (int i = 0; i < 600 && !Initialize.thread().isFinished(); i++) Thread.sleep(50);
        seen.add(status(Initialize.thread()));
        seen.add("incoming mail " + (listens(incoming) ? "open" : "closed"));
        String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        long member;
        try (Database db = Database.open()) {
          db.execute("INSERT INTO member (username, email, first_name, surname, created, activated)"
              + " VALUES ('stop', 'stop@example.org', 'Stop', 'Tester', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
          member = com.obvavik.db.DatabaseQuery.getMemberByUsername(db, "stop").getId();
        }
        HttpResponse<String> picture = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(base + "/servlet/com.obvavik.member.ProfilePictureServlet?member-id=" + member)).build(),
            HttpResponse.BodyHandlers.ofString());
        seen.add("picture " + picture.statusCode());
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT")).addAppender(log);
        server.stop();
        seen.add("stopped: " + log.list.stream().map(ILoggingEvent::getFormattedMessage)
            .flatMap(m -> STOPS.stream().filter(m::startsWith)).toList());
        seen.add("incoming mail " + (listens(incoming) ? "open" : "closed"));
        try (Database db = Database.open()) {
          seen.add("database open");
        } catch (OpenDatabaseException ex) {
          seen.add("database closed");
        }
        try {
          ProcessManager.getInstance().start(new ProcessThread("stop", "After stop", null) {
            @Override
            public void process() {
            }
          });
          seen.add("processes run");
        } catch (java.util.concurrent.RejectedExecutionException ex) {
          seen.add("processes refused");
        }
        var cache = com.obvavik.base.cache.CacheProvider.getOrCreateCache(com.obvavik.member.ProfilePictureServlet.CACHE_SPEC);
        seen.add("picture " + (cache.get(member) != null ? "kept on disk" : "lost"));
        com.obvavik.base.cache.CacheProvider.shutdown();
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      } finally {
        Thread.currentThread().setContextClassLoader(caller);
      }
      return seen;
    }
  }

  static String status(ProcessThread thread) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      thread.toXML(xml);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    return xml.toString();
  }

  private static boolean listens(int port) {
    try (Socket socket = new Socket("localhost", port)) {
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    if (Files.exists(to)) try (Stream<Path> paths = Files.walk(to)) {
      paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
    }
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
  }

}

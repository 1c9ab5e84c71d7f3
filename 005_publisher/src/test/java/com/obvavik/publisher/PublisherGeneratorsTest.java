/*
 * Tests two generators, GetStatus and ListMemberConfigs, by calling them directly with a hand-made
 * request and response instead of over HTTP. Req carries parameters, a group, a member and an
 * output type. run gives the generator a response whose writers collect its output, then returns
 * that output as text. The status test starts a real Ant run through PublishManager and polls it
 * with PublishManagerTest.until. The config test makes members and groups through TestWebApp and
 * writes files into the test web application.
 */
package com.obvavik.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.publisher.core.PublishManager;
import com.obvavik.publisher.core.PublishManagerTest;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The publish status and a member's config files, behind the licence check.
 */
class PublisherGeneratorsTest {

  /** A generator request as the adaptor makes it. */
  static final class Req extends GeneratorRequestBase {
    /**
     * Chooses both which printer run builds and which buffer it returns.
     */
    private final OutputType type;

    Req(Map<String, String> parameters, @Nullable Group group, @Nullable Member member, OutputType type) {
      putParameters(parameters);
      setGroup(group);
      setMember(member);
      this.type = type;
    }

    /**
     * Throws, so a generator that reaches for the raw servlet request fails the test instead of
     * reading null.
     */
    @Override public HttpServletRequest getHttpServletRequest() { throw new UnsupportedOperationException(); }
    @Override public @Nullable String getContent() { return null; }
    @Override public @Nullable String getHeader(String name) { return null; }
    @Override public byte @Nullable [] getData() { return null; }
    @Override public OutputType getOutputType() { return this.type; }
  }

  /** Runs the generator behind its permission check; returns its XML or JSON. */
  static String run(Generator generator, Req req) throws Exception {
    // Non-namespace-aware writer, so the expected strings are compared with plain element names
    // and no prefixes.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // JSON goes to its own UniversalPrinter; for XML the printer writes into the same xml buffer
    // that getXMLWriter returns.
    UniversalPrinter out = req.getOutputType() == OutputType.JSON ? UniversalPrinter.newWriter(OutputType.JSON)
        : new UniversalPrinter(new XMLOutputPrinter(xml));
    generator.process(req, new GeneratorResponseBase() {
      @Override public XMLWriter getXMLWriter() { return xml; }
      @Override public UniversalPrinter getUniversalWriter() { return out; }
      @Override @Deprecated public PrintWriter getPrinter() { throw new UnsupportedOperationException(); }
    });
    // For JSON the text is taken from the printer, otherwise from the XML buffer, matching where
    // the output went.
    return req.getOutputType() == OutputType.JSON ? out.toString() : xml.toString();
  }

  @Test
  void statusOfTheGivenOrAllProcesses() throws Exception {
    File script = PublishManagerTest.script("WEB-INF/state/test71", "<echo>status 71</echo>");
    // The working path repeats ps-host and ps-groupFolder: host h71 and folder /p71 give
    // working/h71/p71/ps-group.
    PublishManager.getInstance().publish("j71", script, "run", null, false, Map.of("ps-host", "h71", "ps-groupFolder", "/p71",
        "ps-working", new File(TestWebApp.folder(), "WEB-INF/state/publish/working/h71/p71/ps-group").getPath()));
    // ps-processId is a comma-separated list: one real job and one unknown ID, to check the answer
    // for a job that never ran.
    Req ids = new Req(Map.of("ps-processId", "j71,j71-none"), null, null, OutputType.XML);
    // Polls GetStatus until the XML shows the complete status, or until the tries in until run
    // out.
    String status = PublishManagerTest.until("complete", () -> run(new GetStatus(), ids));
    assertTrue(status.startsWith("<status><publish id=\"j71\">") && status.contains("status 71"), status);
    // The unknown ID still gets its own publish element, titled as not running.
    assertTrue(status.contains("<publish id=\"j71-none\"><title>Publishing Action Not Running"), status);
    // all processes; the messages are still there after they were read
    status = run(new GetStatus(), new Req(Map.of(), null, null, OutputType.XML));
    assertTrue(status.contains("<publish id=\"j71\">") && status.contains("status 71"), status);
  }

  @Test
  void listsOnlyTheConfigFilesOfTheMember() throws Exception {
    // Two members: only the first gets config files, so the second checks the empty listing.
    long id = TestWebApp.member("pub72b", "secret-pub72b");
    long other = TestWebApp.member("pub72c", "secret-pub72c");
    // The layout is template/<project name>/member/<member ID>, with the numeric ID as the folder
    // name.
    Path folder = TestWebApp.folder().toPath().resolve("WEB-INF/config/template/p72b/member/" + id);
    Files.createDirectories(folder);
    // Two XML configs and one text file. The assertions expect the text file to be left out of the
    // listing.
    for (String name : new String[] {"word-export-config.xml", "pdf-export-config.xml", "notes.txt"})
      Files.writeString(folder.resolve(name), "<config/>");
    try (Database db = Database.open()) {
      Group project = DatabaseQuery.getGroupById(db, TestWebApp.group("p72b"));
      Member member = DatabaseQuery.getMemberById(db, id);
      String xml = run(new ListMemberConfigs(), new Req(Map.of(), project, member, OutputType.XML));
      // The user attribute holds the member's numeric ID, not the username.
      assertTrue(xml.startsWith("<member-configs project=\"p72b\" user=\"" + id + "\">"), xml);
      assertTrue(xml.contains("path=\"/WEB-INF/config/template/p72b/member/" + id + "/word-export-config.xml\""), xml);
      assertTrue(xml.contains("name=\"pdf-export-config.xml\"") && !xml.contains("notes.txt"), xml);
      String json = run(new ListMemberConfigs(), new Req(Map.of(), project, member, OutputType.JSON));
      // one JSON array of files
      assertTrue(json.contains("\"files\":[{\"name\":") && json.contains("},{\"name\":") && !json.contains("notes.txt"), json);
      Member none = DatabaseQuery.getMemberById(db, other);
      // A member with no config folder gets an empty member-configs element with the same
      // attributes.
      assertEquals("<member-configs project=\"p72b\" user=\"" + other + "\"/>",
          run(new ListMemberConfigs(), new Req(Map.of(), project, none, OutputType.XML)));
      // only projects have member configs
      Group team = DatabaseQuery.getGroupById(db, TestWebApp.group("p72b-team"));
      // "p72b-team" contains '-', so TestWebApp.group makes it a group of project p72b. For it the
      // permission check must be a ForbiddenCheck.
      assertInstanceOf(ForbiddenCheck.class, new ListMemberConfigs().getPermissionCheck(new Req(Map.of(), team, member, OutputType.XML)));
    }
  }

}

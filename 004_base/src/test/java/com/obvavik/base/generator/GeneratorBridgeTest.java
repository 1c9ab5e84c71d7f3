package com.obvavik.base.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.spi.DefaultBerliozAdaptor;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.publisher.ListMemberConfigs;
import com.obvavik.testing.Browser;
import com.obvavik.testing.FakeHttp;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The generators through the host servlet and the project's adaptor.
 */
class GeneratorBridgeTest {

  private static final String CONFIGS = "/service/projects/gen29/member-configs";

  private static long member;

  @BeforeAll
  static void project() {
    member = TestWebApp.member("gen29", "secret-gen29");
    TestWebApp.member("gen29-other", "secret-gen29-other");
    TestWebApp.join(member, TestWebApp.group("gen29"), null);
  }

  @Test
  void generatorThroughTheHost() throws Exception {
    Browser browser = new Browser();
    browser.login("gen29-other", "secret-gen29-other");
    assertEquals(404, browser.send("GET", "/service/no/such/service").statusCode());
    HttpResponse<String> missing = browser.send("GET", "/service/ai/search");
    assertEquals(400, missing.statusCode());
    assertTrue(missing.body().contains("<error id=\"0x0201\"><message>Missing required parameter 'question'</message>"), missing.body());
    HttpResponse<String> noGroup = browser.send("GET", "/service/projects/gen29none/member-configs");
    assertEquals(400, noGroup.statusCode());
    assertTrue(noGroup.body().contains("Group not found"), noGroup.body());
    // Not a member of the project: refused
    assertEquals(403, browser.send("GET", CONFIGS).statusCode());
    // A member of the project: refused too, by the licence check that every check passes through
    Browser owner = new Browser();
    owner.login("gen29", "secret-gen29");
    assertEquals(403, owner.send("GET", CONFIGS + ".json").statusCode());
    // A client with the member's access token reaches the same check, not "Member not found"
    Browser client = new Browser();
    client.headers.put("Authorization", "Bearer " + AccessTokenManager.singleton().issueInternal("gen29-app", member, 1).token());
    assertEquals(403, client.send("GET", CONFIGS).statusCode());
  }

  @Test
  void goodRequestBehindTheLicenceCheckInXmlAndJson() throws Exception {
    File folder = new File(TestWebApp.folder(), "WEB-INF/config/template/gen29/member/" + member);
    folder.mkdirs();
    Files.writeString(new File(folder, "word-export-config.xml").toPath(), "<config/>");
    Files.writeString(new File(folder, "notes.txt").toPath(), "not listed");
    for (String suffix : new String[] { "", ".json" }) {
      FakeHttp http = new FakeHttp();
      http.pathInfo = "/projects/gen29/member-configs" + suffix;
      http.parameters.putAll(Map.of("group", "gen29", "member", "gen29"));
      DefaultBerliozAdaptor adaptor = new DefaultBerliozAdaptor();
      Generator generator = new ListMemberConfigs();
      GeneratorRequest req = adaptor.toRequest(new Content(http));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      GeneratorResponse res = adaptor.toResponse(xml);
      assertNull(RequireErrorID.check(generator, req));
      assertFalse(adaptor.hasPermission(generator, req), "the licence check refuses");
      generator.process(req, res);
      finish(http);
      Object json = http.attributes.get(DefaultBerliozAdaptor.JSON_ATTRIBUTE);
      String out = suffix.isEmpty() ? xml.toString() : String.valueOf(json);
      assertEquals(suffix.isEmpty(), json == null);
      assertTrue(out.startsWith(suffix.isEmpty() ? "<member-configs project=\"gen29\"" : "{\"project\":\"gen29\""), out);
      assertTrue(out.contains("word-export-config.xml"), out);
      assertFalse(out.contains("notes.txt"), out);
    }
  }

  @Test
  void factoryCachesAndReportsUnavailableGenerators() throws Exception {
    GeneratorFactory factory = new GeneratorFactory();
    Generator missing = factory.getInstance("com.obvavik.NoSuchGenerator");
    assertInstanceOf(Unavailable.class, missing);
    assertSame(missing, factory.getInstance("com.obvavik.NoSuchGenerator"));
    assertSame(factory.getInstance(ListMemberConfigs.class.getName()), factory.getInstance(ListMemberConfigs.class.getName()));
    // An unavailable generator passes the adaptor and reports its error as a server error
    FakeHttp http = new FakeHttp();
    Content content = new Content(http);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    missing.process(content, xml);
    finish(http);
    assertEquals(ContentStatus.INTERNAL_SERVER_ERROR, content.status);
    assertTrue(xml.toString().contains("<error id=\"0x0101\"><message>Generator not found</message>"), xml.toString());
  }

  @Requires(parameters = { "a", "b" }, group = true, member = true)
  private static final class Needs implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  @Test
  void requirementsAddUpToOneError() throws Exception {
    FakeHttp http = new FakeHttp();
    http.parameters.put("b", "");
    GeneratorRequest req = new DefaultBerliozAdaptor().toRequest(new Content(http));
    RequireErrorID error = RequireErrorID.check(new Needs(), req);
    assertEquals(0x0207, error.id());
    assertEquals("Group not found", error.message());
    assertTrue(RequireErrorID.isNotFoundError(error.id()));
    finish(http);
    http.parameters.putAll(Map.of("group", "gen29", "member", "gen29"));
    http.parameters.remove("b");
    req = new DefaultBerliozAdaptor().toRequest(new Content(http));
    error = RequireErrorID.check(new Needs(), req);
    assertEquals(0x0201, error.id());
    assertEquals("Missing required parameter 'a', parameter 'b'", error.message());
    assertFalse(RequireErrorID.isNotFoundError(error.id()));
    finish(http);
  }

  /** Ends the request as the host does: commits and closes the adaptor's database. */
  private static void finish(FakeHttp http) throws Exception {
    ((AutoCloseable) http.attributes.get(DefaultBerliozAdaptor.FINISH_ATTRIBUTE)).close();
  }

  /** The host's view of a request. */
  private static final class Content implements ContentRequest {
    private final FakeHttp http;
    private ContentStatus status = ContentStatus.OK;

    Content(FakeHttp http) {
      this.http = http;
    }

    @Override public javax.servlet.http.HttpServletRequest getHttpRequest() { return this.http.request(); }
    @Override public javax.servlet.http.HttpServletResponse getHttpResponse() { return this.http.response(); }
    @Override public String getPath() { return String.valueOf(this.http.pathInfo); }
    @Override public @Nullable String getParameter(String name) { return this.http.parameters.get(name); }
    @Override public String getParameter(String name, String def) { return this.http.parameters.getOrDefault(name, def); }
    @Override public Map<String, String> getParameters() { return this.http.parameters; }
    @Override public @Nullable Object getAttribute(String name) { return this.http.attributes.get(name); }
    @Override public void setAttribute(String name, Object value) { this.http.attributes.put(name, value); }
    @Override public void setStatus(ContentStatus status) { this.status = status; }
  }

}

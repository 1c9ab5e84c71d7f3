/*
 * Tests GenerateAnswer, PreviewPrompt and ListPromptTemplates on documents of the aiprm-team
 * group. Setup writes a redaction file and three prompt templates into the "aiprm" template: an
 * "outline" prompt for PSML under psml/default/prompt, and a shared "outline" and a "brief" under
 * ai/prompt. It then creates a member who joins the team and an outsider who does not, and loads a
 * PSML and a text document that both contain the redacted term. Each test checks that the host
 * refuses the request, that the generator allows the member but not the outsider, and the XML it
 * returns, where the redacted term is replaced in the prompt.
 */
package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.AITests.Result;
import com.obvavik.ai.embedding.AITestSettings;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.testing.TestWebApp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Answering a prompt about a document, previewing a prompt and listing the prompts: documents
 * loaded into a group of the project "aiprm", whose template holds prompts and redaction rules;
 * answers from the model stand-in.
 */
class PromptGeneratorsTest {

  /**
   * Member IDs, the team ID as a string, and the URI IDs of the two documents, all set once in
   * setup.
   */
  static long ann;
  static long outsider;
  static String team;
  static String tides;
  static String notes;

  @BeforeAll
  static void documents() throws Exception {
    TestWebApp.url("/");
    AITestSettings.load();
    Path template = TestWebApp.folder().toPath().resolve("WEB-INF/config/template/aiprm");
    // Two spellings map to the same replacement, so either is redacted to "Person-A".
    write(template.resolve("ai/redaction.properties"), "Zorblat=Person-A\nZorblatt=Person-A\n");
    // The PSML prompt fills {{lang}} from parameter.lang and attaches the document; its system
    // text holds the redacted term.
    write(template.resolve("psml/default/prompt/outline.xml"), prompt("outline", "psml-outline", "You outline documents about Zorblat.",
        "<text>Outline this document in {{lang}}.</text><attachment ref=\"document\"/>"));
    // A second "outline" with the same ID; listThePrompts shows that a PSML document gets the PSML
    // one and a text document gets this one.
    write(template.resolve("ai/prompt/outline.xml"), prompt("outline", "shared-outline", "Any", "<text>Outline.</text>"));
    write(template.resolve("ai/prompt/brief.xml"), prompt("brief", "brief", "Be brief.", "<text>Say it briefly.</text>"));
    ann = AITests.member("aiprm-ann");
    outsider = AITests.member("aiprm-out");
    long teamId = TestWebApp.group("aiprm-team");
    team = Long.toString(teamId);
    TestWebApp.join(ann, teamId, "");
    tides = id(AITests.load(ann, "aiprm-team", "tides.psml", AITests.psml("Tides", "The harbour master Zorblat keeps the tide tables.")));
    notes = id(AITests.load(ann, "aiprm-team", "notes.txt", "Zorblat notes: check the buoys."));
  }

  @AfterAll
  static void restore() {
    AITestSettings.restore();
  }

  /** Refused through the host; behind it, the model answers about the redacted document. */
  @Test
  void answerAPromptAboutADocument() throws Exception {
    AITests.login("aiprm-ann");
    // Through the host the request is refused even for a member.
    assertEquals(403, TestWebApp.request("GET", "/service/groups/aiprm-team/uris/" + tides + "/prompts/outline/answer").statusCode());
    assertTrue(AITests.allowed(new GenerateAnswer(), ann, "group", team, "uri", tides, "prompt", "outline"));
    assertFalse(AITests.allowed(new GenerateAnswer(), outsider, "group", team, "uri", tides, "prompt", "outline"));

    Result res = answer(tides, "outline", "parameter.lang", "French");
    assertEquals(GeneratorStatus.OK, res.status(), res.toString());
    assertTrue(res.xml().startsWith("<ai-response prompt=\"outline\""), res.xml());
    // the stand-in quotes the prompt it was sent; the answer comes back with the terms restored
    assertTrue(res.xml().contains("You asked: \"Outline this document in French. # Tides The harbour master Zorblat keeps"), res.xml());
    // The model reports the length of the system text it received: "You outline documents about
    // Person-A." has 37 characters, so the system text was redacted before sending.
    assertTrue(res.xml().contains("gave " + "You outline documents about Person-A.".length() + " characters of instructions"), res.xml());
    // the prompts that apply depend on the document: PSML prompts, then shared ones, in the project or the default template
    assertEquals(GeneratorStatus.OK, answer(tides, "keywords").status());
    assertEquals(GeneratorStatus.OK, answer(notes, "summary").status());
    // "keywords" applies to the PSML document but not to the text document.
    assertEquals("Invalid prompt ID", answer(notes, "keywords").message());
    // A path-like ID is refused with the same message as an unknown one.
    assertEquals("Invalid prompt ID", answer(tides, "../outline").message());
    String data = id(AITests.load(ann, "aiprm-team", "data.csv", "a,b\n1,2\n"));
    // A CSV document gets no prompts at all.
    assertEquals("This type of document is not supported", answer(data, "summary").message());
    // A model name other than the configured "claude" gives NOT_IMPLEMENTED.
    Result unknown = answer(tides, "outline", "model", "gpt");
    assertEquals(GeneratorStatus.NOT_IMPLEMENTED, unknown.status());
    assertEquals("AI not supported", unknown.message());
  }

  /** Refused through the host; behind it, the prompt as it would be sent, with related documents. */
  @Test
  void previewAPrompt() throws Exception {
    AITests.login("aiprm-ann");
    assertEquals(403, TestWebApp.request("GET", "/service/groups/aiprm-team/uris/" + tides + "/prompts/outline/preview").statusCode());
    // Loaded into a group the member has not joined.
    String secret = id(AITests.load(ann, "aiprm-private", "secret.txt", "Secret text."));

    // Related URIs: notes, "x" and the secret document. The last two are dropped without error,
    // whereas the unknown numeric ID below gives "Invalid URI".
    Result res = AITests.process(new PreviewPrompt(), ann, "group", team, "uri", tides, "prompt", "outline",
        "parameter.lang", "Danish", "uris", notes + ",x," + secret);
    assertEquals(GeneratorStatus.OK, res.status(), res.toString());
    assertTrue(res.xml().startsWith("<prompt id=\"outline\" type=\"psml-outline\""), res.xml());
    assertTrue(res.xml().contains("<text>Outline this document in Danish.</text>"), res.xml());
    // The document text shown in the preview is already redacted.
    assertTrue(res.xml().contains("The harbour master Person-A keeps the tide tables."), res.xml());
    // Each related document is numbered and wrapped in a marker before its own content element.
    assertTrue(res.xml().contains("=== BEGIN ATTACHED DOCUMENT 1: notes.txt ===\n</text></content><content mediatype=\"text/plain\"><text>Person-A notes"), res.xml());
    // a document of a group that the member is not in is left out
    assertFalse(res.xml().contains("Secret"), res.xml());
    assertEquals("Invalid URI", AITests.process(new PreviewPrompt(), ann, "group", team, "uri", tides, "prompt", "outline", "uris", "999999").message());
    // a prompt without the document gets it on request
    Result brief = AITests.process(new PreviewPrompt(), ann, "group", team, "uri", tides, "prompt", "brief", "include-document", "true");
    assertTrue(brief.xml().contains("=== BEGIN DOCUMENT: tides ===\n</text></content><content mediatype=\"text/plain\"><text># Tides"), brief.xml());
    assertFalse(AITests.process(new PreviewPrompt(), ann, "group", team, "uri", tides, "prompt", "brief").xml().contains("Tides"));
  }

  /** Refused through the host; behind it, the prompts of the project's template for the document. */
  @Test
  void listThePrompts() throws Exception {
    AITests.login("aiprm-ann");
    assertEquals(403, TestWebApp.request("GET", "/service/groups/aiprm-team/uris/" + tides + "/prompts").statusCode());
    // An unknown URI gives 400 rather than 403 through the host.
    var unknown = TestWebApp.request("GET", "/service/groups/aiprm-team/uris/999999/prompts");
    assertEquals(400, unknown.statusCode(), unknown.body());
    assertFalse(AITests.allowed(new ListPromptTemplates(), outsider, "group", team, "uri", tides));

    String psml = AITests.process(new ListPromptTemplates(), ann, "group", team, "uri", tides).xml();
    assertTrue(psml.startsWith("<prompt-templates><prompt-template "), psml);
    // Only one "outline" is listed for the PSML document, the PSML-specific one.
    assertEquals(1, AITests.count(psml, "id=\"outline\""), psml);
    assertTrue(psml.contains("id=\"outline\" type=\"psml-outline\""), psml);
    // Placeholders are taken from the {{lang}} mark in the user text.
    assertTrue(psml.contains("<placeholders><placeholder name=\"lang\"/></placeholders>"), psml);
    assertTrue(psml.contains("id=\"brief\""), psml);
    // For the text document the shared "outline" is listed instead.
    String text = AITests.process(new ListPromptTemplates(), ann, "group", team, "uri", notes).xml();
    assertTrue(text.contains("id=\"outline\" type=\"shared-outline\""), text);
  }

  /**
   * Appends the extra pairs to the fixed ones: more = {"parameter.lang", "French"} gives an array
   * of eight strings.
   */
  private static Result answer(String uri, String prompt, String... more) throws Exception {
    String[] parameters = {"group", team, "uri", uri, "prompt", prompt};
    String[] all = java.util.Arrays.copyOf(parameters, parameters.length + more.length);
    System.arraycopy(more, 0, all, parameters.length, more.length);
    return AITests.process(new GenerateAnswer(), ann, all);
  }

  /**
   * Builds template XML with max-tokens 300 and temperature 0. The system and user text go in as
   * they are, so the user text can hold elements such as attachment.
   */
  private static String prompt(String id, String type, String system, String user) {
    return "<prompt-template id=\"" + id + "\" type=\"" + type + "\" max-tokens=\"300\" temperature=\"0\"><system>" + system
        + "</system><user>" + user + "</user></prompt-template>";
  }

  /**
   * Creates the parent folders first, as the template folders may not exist yet.
   */
  private static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  private static String id(com.obvavik.db.model.URI uri) {
    return uri.getId().toString();
  }

}

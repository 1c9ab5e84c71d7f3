package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.AITests.Result;
import com.obvavik.ai.embedding.AITestSettings;
import com.obvavik.ai.embedding.EmbeddingService;
import com.obvavik.ai.embedding.GroupPSMLScanner;
import com.obvavik.ai.embedding.HelpArticleReference;
import com.obvavik.ai.util.Help;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.testing.TestWebApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Asking the assistant and semantic search: a group's documents and a help article
 * embedded in the Qdrant stand-in, answers from the model stand-in.
 */
class AssistantTest {

  static long ann;
  static long outsider;
  static String team;

  @BeforeAll
  static void documents() throws Exception {
    TestWebApp.url("/");
    AITestSettings.load("model.llama.provider=ollama", "model.llama.model=llama3.2");
    ann = AITests.member("aiask-ann");
    outsider = AITests.member("aiask-out");
    long teamId = TestWebApp.group("aiask-team");
    team = Long.toString(teamId);
    TestWebApp.join(ann, teamId, "");
    AITests.load(ann, "aiask-team", "tides.psml", AITests.psml("Tides", "The tides in the bay rise twice a day.",
        "Fishing boats leave the harbour at dawn when the water is high."));
    AITests.load(ann, "aiask-team", "bakery.psml", AITests.psml("Bakery", "The bakery sells rye bread and buns."));
    AITests.load(ann, "aiask-other", "boats.psml", AITests.psml("Boats", "Fishing boats leave the harbour at dawn."));
    Path help = Help.getHelpRoot().resolve("aiask/ferry.psml");
    Files.createDirectories(help.getParent());
    Files.writeString(help, AITests.psml("Ferry", "The ferry to the island departs every hour from pier four."));
    EmbeddingService service = new EmbeddingService();
    try (Database db = Database.open()) {
      for (String name : List.of("aiask-team", "aiask-other")) {
        new GroupPSMLScanner(db, DatabaseQuery.getGroupByName(db, name)).scan().forEach(service::process);
      }
    }
    service.process(new HelpArticleReference(Path.of("aiask/ferry.psml")));
  }

  @AfterAll
  static void restore() {
    AITestSettings.restore();
  }

  /** Refused through the host without a licence; behind it, answered from the ranked documents. */
  @Test
  void askTheAssistant() throws Exception {
    AITests.login("aiask-ann");
    assertEquals(403, TestWebApp.request("GET", "/service/ai/ask", "question", "When do boats leave?", "group", "aiask-team").statusCode());
    var missing = TestWebApp.request("GET", "/service/ai/ask");
    assertEquals(400, missing.statusCode());
    assertTrue(missing.body().contains("Missing required parameter 'question'"), missing.body());
    assertTrue(AITests.allowed(new AskAssistant(), ann, "group", team, "question", "q"));
    assertFalse(AITests.allowed(new AskAssistant(), outsider, "group", team, "question", "q"));
    assertTrue(AITests.allowed(new AskAssistant(), outsider, "question", "q"));

    Result res = AITests.process(new AskAssistant(), ann, "question", "When do the fishing boats leave?", "group", team, "max-docs", "1");
    assertEquals(GeneratorStatus.OK, res.status(), res.toString());
    assertEquals(1, AITests.count(res.xml(), "<document "), res.xml());
    assertTrue(res.xml().contains("path=\"/aiask/team/tides.psml\""), res.xml());
    // the model is sent the best document (the stand-in quotes what it was sent)
    assertTrue(res.xml().contains("You asked: \"=== BEGIN ATTACHED DOCUMENT 1: tides.psml === # Tides"), res.xml());
    // an Ollama model answers without a response ID
    res = AITests.process(new AskAssistant(), ann, "question", "What does the bakery sell?", "group", team, "model", "llama");
    assertTrue(res.xml().contains("<ai-response prompt=\"custom-assist\" model=\"llama3.2\""), res.xml());
    assertTrue(res.xml().indexOf("bakery.psml") < res.xml().indexOf("tides.psml"), res.xml());
    // without a group: the help
    res = AITests.process(new AskAssistant(), outsider, "question", "When does the ferry leave?");
    assertTrue(res.xml().contains("path=\"aiask/ferry.psml\""), res.xml());
    assertTrue(res.xml().contains("=== BEGIN ATTACHED DOCUMENT 1 === # Ferry The ferry to the island"), res.xml());
    // requests it refuses
    assertEquals("The model is not supported.", AITests.process(new AskAssistant(), ann, "question", "q", "model", "gpt").message());
    assertEquals("Question cannot be empty", AITests.process(new AskAssistant(), ann, "question", " ").message());
  }

  /** Refused through the host; behind it, the chunks of the group (or of the help), flat or ranked. */
  @Test
  void searchTheEmbeddings() throws Exception {
    AITests.login("aiask-ann");
    assertEquals(403, TestWebApp.request("GET", "/service/ai/search", "question", "boats", "group", "aiask-team").statusCode());
    assertEquals(400, TestWebApp.request("GET", "/service/ai/search", "group", "aiask-team").statusCode());
    assertFalse(AITests.allowed(new SearchEmbeddings(), outsider, "group", team, "question", "q"));

    Result flat = AITests.process(new SearchEmbeddings(), ann, "question", "When do the fishing boats leave?", "group", team);
    assertTrue(flat.xml().startsWith("<semantic-search><embeddings><embedding "), flat.xml());
    assertTrue(flat.xml().indexOf("Fishing boats") < flat.xml().indexOf("rye bread"), flat.xml());
    assertFalse(flat.xml().contains("aiask/other"), flat.xml());
    assertEquals(5, AITests.count(flat.xml(), "<embedding "), flat.xml());
    assertEquals(1, AITests.count(AITests.process(new SearchEmbeddings(), ann, "question", "boats", "group", team, "max-chunks", "0").xml(), "<embedding "));

    Result ranked = AITests.process(new SearchEmbeddings(), ann, "question", "When do the fishing boats leave?", "group", team, "rank", "DOC_TOPK_MEAN");
    assertTrue(ranked.xml().startsWith("<semantic-search rank=\"doc-topk-mean\"><results><document key="), ranked.xml());
    assertEquals(2, AITests.count(ranked.xml(), "<document "), ranked.xml());
    // unknown ranking: the flat list
    assertTrue(AITests.process(new SearchEmbeddings(), ann, "question", "q", "group", team, "rank", "best").xml().startsWith("<semantic-search><embeddings>"));

    Result help = AITests.process(new SearchEmbeddings(), outsider, "question", "When does the ferry leave?");
    assertTrue(help.xml().contains("is-help=\"true\" path=\"aiask/ferry.psml\""), help.xml());
    assertFalse(help.xml().contains("aiask/team"), help.xml());
  }

}

/*
 * Drives the Bedrock chat client end to end through ChatApiClients, using the model ID "claude"
 * from the test settings. The first test checks how a normal answer maps onto the langchain4j
 * ChatResponse. The second test checks the finish reason and token count of an answer cut short.
 * It then points the Bedrock endpoint at a local HTTP server that returns an error body, and
 * checks the status and the message that reach the caller.
 */
package com.obvavik.ai.client.bedrock.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClients;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.embedding.AITestSettings;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.ai.prompt.TextTemplate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Bedrock messages answers, read through the program's Bedrock chat client.
 */
class MessageResponseTest {

  @AfterAll
  static void restore() {
    // Each test writes the shared settings, so they are restored once all tests have run.
    AITestSettings.restore();
  }

  /** An answer of the model stand-in becomes the chat response: text, id, model, tokens, end. */
  @Test
  void answerIsRead() {
    // Each test sets the settings itself, because the second test moves the Bedrock endpoint.
    AITestSettings.config();
    AIResponse response = ChatApiClients.getByModel("claude").chat(new AIChatRequest("claude", prompt(1000), Map.of("topic", "PSML")));
    ChatResponse chat = response.getResponse();
    assertEquals(200, response.getHttpCode());
    assertTrue(chat.aiMessage().text().startsWith("You asked: \"What is PSML?\""), chat.aiMessage().text());
    assertTrue(chat.id().startsWith("msg_bdrk_"), chat.id());
    assertEquals("anthropic.claude-3-haiku-20240307-v1:0", chat.modelName());
    assertEquals(5, chat.tokenUsage().inputTokenCount());
    // The expected output token count is the number of space-separated words in the answer text.
    assertEquals(chat.aiMessage().text().split(" ").length, chat.tokenUsage().outputTokenCount());
    assertEquals(FinishReason.STOP, chat.finishReason());
  }

  /** An answer cut at the maximum ends for length; an Anthropic error body gives its type and message. */
  @Test
  void cutAnswersAndErrors() throws Exception {
    AITestSettings.config();
    // Four maximum tokens make the answer stop at its limit; the client maps the "max_tokens" stop
    // reason to LENGTH.
    ChatResponse cut = ChatApiClients.getByModel("claude").chat(new AIChatRequest("claude", prompt(4), Map.of("topic", "PSML"))).getResponse();
    assertEquals(FinishReason.LENGTH, cut.finishReason());
    assertEquals(4, cut.tokenUsage().outputTokenCount());
    // Port 0 lets the system pick a free port on the loopback address, so the test needs no fixed
    // port.
    HttpServer overloaded = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    overloaded.createContext("/", exchange -> {
      byte[] body = "{\"type\":\"error\",\"error\":{\"type\":\"overloaded_error\",\"message\":\"Overloaded\"}}".getBytes(StandardCharsets.UTF_8);
      // Status 529 with an Anthropic error object: the client returns it as an AIResponse rather
      // than throwing, and formats the message as "type: message".
      exchange.sendResponseHeaders(529, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    overloaded.start();
    try {
      // Resetting the settings with this endpoint sends the next call to the local server.
      AITestSettings.config("provider.bedrock.endpoint=http://127.0.0.1:" + overloaded.getAddress().getPort());
      AIResponse error = ChatApiClients.getByModel("claude").chat(new AIChatRequest("claude", prompt(1000), Map.of("topic", "PSML")));
      assertEquals(529, error.getHttpCode());
      assertEquals("overloaded_error: Overloaded", error.getError().getMessage());
    } finally {
      // The server is stopped in finally, so a failed assertion does not leave the port bound.
      overloaded.stop(0);
    }
  }

  /**
   * A system line and one user text whose {{topic}} placeholder is filled from the request
   * parameters; only the token limit varies.
   */
  private static PromptTemplate prompt(int maxTokens) {
    PromptTemplate template = new PromptTemplate();
    template.setSystem("Be brief.");
    template.addUser(new TextTemplate("What is {{topic}}?"));
    template.setMaxTokens(maxTokens);
    return template;
  }

}

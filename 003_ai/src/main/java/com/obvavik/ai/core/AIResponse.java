/*
 * Wraps the result of one chat call as either a successful ChatResponse with code 200 or an
 * exception with an HTTP-style code. generate maps LangChain4j failures to codes, and print writes
 * an ai-response object holding the prompt ID plus either the answer details or the error details.
 * The answer is passed through the redaction engine's unRedact and then rendered again as PSML,
 * HTML and, when it parses, raw XML.
 */
package com.obvavik.ai.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.util.XMLHelpers;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.InvalidRequestException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.html.HTMLNode;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user-friendly representation of an AI response to print to the output of the generator.
 *
 */
public final class AIResponse {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIResponse.class);

  private final int httpCode;
  private final @Nullable Exception error;
  private final @Nullable ChatResponse response;

  /**
   * @param response	The AI response.
   */
  public AIResponse(ChatResponse response) {
    // Success is always reported as 200, whatever the model returned.
    this.httpCode = 200;
    this.response = Objects.requireNonNull(response);
    this.error = null;
  }

  /**
   * @param httpCode  the HTTP error code to use.
   * @param error     the error
   */
  public AIResponse(int httpCode, Exception error) {
    this.httpCode = httpCode;
    this.response = null;
    this.error = Objects.requireNonNull(error);
  }

  public int getHttpCode() {
    return this.httpCode;
  }

  /**
   * HttpException and InvalidRequestException must stay ahead of the LangChain4jException catch,
   * as both extend it; other runtime exceptions escape to the caller.
   */
  public static AIResponse generate(ChatModel model, List<ChatMessage> messages) {
    try {
      ChatResponse response = model.chat(messages);
      return new AIResponse(response);
    } catch (HttpException ex) {
      // Uses the status code carried by the HTTP failure itself.
      return new AIResponse(ex.statusCode(), ex);
    } catch (InvalidRequestException ex) {
      return new AIResponse(400, ex);
    } catch (LangChain4jException ex) {
      // -1 marks a failure that has no HTTP status.
      return new AIResponse(-1, ex);
    }
  }

  public @Nullable Exception getError() {
    return this.error;
  }

  public @Nullable ChatResponse getResponse() {
    return this.response;
  }

  public void print(OutputPrinter printer, String promptId) {
    print(printer, promptId, RedactionEngine.NOP);
  }

  public void print(OutputPrinter printer, String promptId, RedactionEngine engine) {
    printer.startObject("ai-response");
    printer.field("prompt", promptId);
    // The two constructors set exactly one of response and error, so one branch always runs.
    if (this.response != null) {
      printResponse(printer, this.response, engine);
    } else if (this.error != null) {
      printError(printer, this.error);
    }
    printer.endObject();
  }

  private void printError(OutputPrinter printer, Exception error) {
    // Falls back to the exception's toString when its message is null.
    String errorMessage = Objects.toString(error.getMessage(), error.toString());
    printer.startObject("error");
    // Extract clean error details from JSON if present
    if (errorMessage.startsWith("{")) {
      try {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(errorMessage);
        JsonNode errorNode = root.get("error");

        if (errorNode != null) {
          JsonNode message = errorNode.get("message");
          // Absent keys and JSON null values are both skipped, so only present details are
          // printed.
          if (message != null && !message.isNull()) {
            printer.field("message", message.asText());
          }

          JsonNode type = errorNode.get("type");
          if (type != null && !type.isNull()) {
            printer.field("type", type.asText());
          }

          JsonNode param = errorNode.get("param");
          if (param != null && !param.isNull()) {
            printer.field("param", param.asText());
          }

          JsonNode code = errorNode.get("code");
          if (code != null && !code.isNull()) {
            printer.field("code", code.asText());
          }
        } else {
          // If no "error" node, print the raw message
          printer.field("message", errorMessage);
        }
      } catch (Exception ex) {
        // If JSON parsing fails, fall back to raw message
        LOGGER.warn("Unable to parse JSON error message", ex);
        // On a parse failure the raw text is written under the name error instead of message.
        printer.field("error", errorMessage);
      }
    } else {
      // Not JSON, print as-is
      printer.field("message", errorMessage);
    }
    printer.endObject();
  }

  private void printResponse(OutputPrinter printer, ChatResponse response, RedactionEngine engine) {
    String answer = response.aiMessage().text();
    if (answer != null) {
      // A null answer becomes "" so the Markdown and XML steps below always get a string.
      answer = engine.unRedact(answer);
    } else {
      answer = "";
    }
    // The id and finish-reason are written only when present, while model is always written.
    printer.optionalField("id", response.id());
    printer.field("model", response.modelName());
    FinishReason reason = response.finishReason();
    printer.optionalField("finish-reason", reason == null ? null : reason.toString());
    TokenUsage usage = response.tokenUsage();
    if (usage != null) {
      printer.startObject("usage");
      printer.field("input-tokens", usage.inputTokenCount().intValue());
      printer.field("output-tokens", usage.outputTokenCount().intValue());
      printer.endObject();
    }
    printer.startObject("attributes");
    for (Map.Entry<String, Object> attribute : response.aiMessage().attributes().entrySet()) {
      // Runs of non-word characters become one hyphen, so "thinking.summary" prints as
      // thinking-summary.
      String name = attribute.getKey().replaceAll("\\W+", "-");
      printer.field(name, attribute.getValue().toString());
    }
    printer.endObject();
    printer.field("response", answer, OutputPrinter.FieldOption.XML_ELEMENT);
    // Print also as PSML
    try {
      // Each rendering has its own try, so a PSML failure is logged and its field omitted without
      // stopping the HTML and XML steps.
      MarkdownParser parser = new MarkdownParser();
      PSMLElement psml = parser.parse(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (PSMLNode node : psml.getNodes()) {
        node.toXML(xml);
      }
      printer.field("psml", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      LOGGER.error("Unable to parse markdown as PSML from answer", ex);
    }
    // Print also as HTML
    try {
      MarkdownParser parser = new MarkdownParser();
      HTMLElement html = parser.parseToHTML(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (HTMLNode node : html.getNodes()) {
        node.toXML(xml);
      }
      printer.field("html", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      LOGGER.error("Unable to parse markdown as HTML from answer", ex);
    }
    // Print also as xml, check if starts and ends with <...>
    if (answer.startsWith("<") && answer.endsWith(">")) {
      // Wrapping lets answers with several top-level elements pass, e.g. "<a/><b/>" is checked as
      // "<wrapper><a/><b/></wrapper>"; text that is not well-formed gets no xml field.
      if (XMLHelpers.isWellFormed("<wrapper>" + answer + "</wrapper>")) {
        printer.field("xml", answer, OutputPrinter.FieldOption.XML_ELEMENT);
      }
    }
  }

}

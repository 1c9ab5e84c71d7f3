// Stand-in for the model-provider servers (AWS Bedrock runtime, Ollama), which can't be had here,
// written from the project's callers (TitanEmbeddingModel, BedrockChatClient and langchain4j's
// OllamaEmbeddingModel and OllamaChatModel).
package standin.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small model provider: one HTTP server on the loopback address answering Bedrock's
 * {@code POST /model/{modelId}/invoke} (Titan text embeddings and Anthropic messages) and
 * Ollama's {@code POST /api/embed} and {@code POST /api/chat}.
 *
 * <p>Embeddings are computed for real with all-MiniLM-L6-v2 (384 dimensions, whatever model name
 * is asked for); a request for other dimensions is refused as the real servers refuse what a model
 * can't give. Chat answers are made from the prompt: they quote the last user message and count
 * the rest. Tokens are counted as words.
 */
public final class ModelStandIn implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ModelStandIn.class);

  /** The size of the vectors of the embedding model. */
  private static final int DIMENSION = 384;

  /** The default port (Ollama's). */
  private static final int DEFAULT_PORT = 11434;

  private static final int QUOTE_LENGTH = 200;

  private final ObjectMapper mapper = new ObjectMapper();

  private @Nullable EmbeddingModel model;

  private @Nullable HttpServer server;

  private @Nullable ExecutorService executor;

  /**
   * Loads the embedding model (once) and starts the server on the loopback address.
   *
   * @param port the port, 0 for any free port
   * @return the bound port
   */
  public synchronized int start(int port) throws IOException {
    if (this.server != null) throw new IllegalStateException("The model stand-in is already started");
    if (this.model == null) this.model = new AllMiniLmL6V2EmbeddingModel();
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    this.executor = Executors.newVirtualThreadPerTaskExecutor();
    http.setExecutor(this.executor);
    http.start();
    this.server = http;
    LOGGER.info("Model stand-in listening on {}:{}", InetAddress.getLoopbackAddress().getHostAddress(), http.getAddress().getPort());
    return http.getAddress().getPort();
  }

  /** Stops the server. */
  @Override
  public synchronized void close() {
    if (this.server != null) this.server.stop(0);
    if (this.executor != null) this.executor.shutdownNow();
    this.server = null;
    this.executor = null;
  }

  /**
   * Runs the stand-in until the process ends.
   *
   * @param args the port (default 11434)
   */
  public static void main(String[] args) throws IOException {
    ModelStandIn models = new ModelStandIn();
    int port = models.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.out.println("Model stand-in (Bedrock, Ollama) on http://localhost:" + port);
    Runtime.getRuntime().addShutdownHook(new Thread(models::close));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      boolean bedrock = path.startsWith("/model/") && path.endsWith("/invoke");
      if (!bedrock && !"/api/embed".equals(path) && !"/api/chat".equals(path)) {
        send(exchange, 404, ollamaError("404 page not found"));
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        send(exchange, 405, bedrock ? bedrock(exchange, "UnknownOperationException", "Method not allowed") : ollamaError("method not allowed"));
        return;
      }
      JsonNode body;
      try (InputStream in = exchange.getRequestBody()) {
        body = this.mapper.readTree(in);
      } catch (IOException ex) {
        send(exchange, 400, bedrock ? bedrock(exchange, "ValidationException", "Malformed input request, please reformat your input and try again.")
            : ollamaError("invalid JSON: " + ex.getMessage()));
        return;
      }
      if (body == null || !body.isObject()) body = this.mapper.createObjectNode();
      if (bedrock) invoke(exchange, path.substring("/model/".length(), path.length() - "/invoke".length()), body);
      else if ("/api/embed".equals(path)) ollamaEmbed(exchange, body);
      else ollamaChat(exchange, body);
    } catch (RuntimeException ex) {
      LOGGER.error("Model stand-in failed", ex);
      send(exchange, 500, this.mapper.createObjectNode().put("message", ex.toString()));
    }
  }

  // Bedrock ---------------------------------------------------------------------------------------

  private void invoke(HttpExchange exchange, String modelId, JsonNode body) throws IOException {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    // Only the scheme of the Authorization header is checked. The SigV4 signature, date and
    // credentials are never verified here, while Bedrock rejects a request whose signature does
    // not match.
    if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 ")) {
      send(exchange, 403, bedrock(exchange, "MissingAuthenticationTokenException", "Missing Authentication Token"));
    } else if (modelId.contains("anthropic.")) {
      // Any model ID containing "anthropic." is answered, whatever model or version it names,
      // while Bedrock rejects identifiers of models that don't exist or aren't enabled for the
      // account.
      anthropicMessages(exchange, modelId, body);
    } else if (modelId.contains("amazon.titan-embed")) {
      titanEmbedding(exchange, body);
    } else {
      send(exchange, 400, bedrock(exchange, "ValidationException", "The provided model identifier is invalid."));
    }
  }

  private void titanEmbedding(HttpExchange exchange, JsonNode body) throws IOException {
    String text = body.path("inputText").asText("");
    if (text.isEmpty()) {
      send(exchange, 400, bedrock(exchange, "ValidationException", "Malformed input request: #/inputText: expected minLength: 1, please reformat your input and try again."));
      return;
    }
    if (body.has("dimensions") && body.get("dimensions").asInt() != DIMENSION) {
      send(exchange, 400, bedrock(exchange, "ValidationException", "Malformed input request: #/dimensions: "
          + body.get("dimensions") + " is not a valid value (this stand-in's all-MiniLM-L6-v2 model gives " + DIMENSION + "), please reformat your input and try again."));
      return;
    }
    Response<List<Embedding>> embedded = embed(List.of(text));
    ObjectNode out = this.mapper.createObjectNode();
    ArrayNode vector = out.putArray("embedding");
    for (float f : embedded.content().get(0).vector()) vector.add(f);
    out.put("inputTextTokenCount", inputTokens(embedded));
    send(exchange, 200, out);
  }

  private void anthropicMessages(HttpExchange exchange, String modelId, JsonNode body) throws IOException {
    for (String key : List.of("anthropic_version", "max_tokens", "messages")) {
      if (!body.has(key)) {
        send(exchange, 400, bedrock(exchange, "ValidationException", "Malformed input request: #: required key [" + key + "] not found, please reformat your input and try again."));
        return;
      }
    }
    if (!body.get("messages").isArray() || body.get("messages").isEmpty()) {
      send(exchange, 400, bedrock(exchange, "ValidationException", "Malformed input request: #/messages: expected minimum item count: 1, please reformat your input and try again."));
      return;
    }
    Prompt prompt = new Prompt(text(body.path("system")));
    for (JsonNode message : body.get("messages")) {
      prompt.add(message.path("role").asText(), text(message.path("content")), attachments(message.path("content")));
    }
    Reply reply = prompt.reply(body.path("max_tokens").asInt());
    ObjectNode out = this.mapper.createObjectNode();
    out.put("id", "msg_bdrk_" + UUID.randomUUID().toString().replace("-", ""));
    out.put("type", "message").put("role", "assistant").put("model", modelId);
    out.putArray("content").addObject().put("type", "text").put("text", reply.text());
    out.put("stop_reason", reply.cut() ? "max_tokens" : "end_turn").putNull("stop_sequence");
    out.putObject("usage").put("input_tokens", prompt.tokens()).put("output_tokens", reply.tokens());
    send(exchange, 200, out);
  }

  /** A Bedrock error: the error type in a header, the message in the body. */
  private ObjectNode bedrock(HttpExchange exchange, String type, String message) {
    exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
    return this.mapper.createObjectNode().put("message", message);
  }

  // Ollama ----------------------------------------------------------------------------------------

  private void ollamaEmbed(HttpExchange exchange, JsonNode body) throws IOException {
    String model = body.path("model").asText("");
    if (model.isEmpty()) {
      send(exchange, 400, ollamaError("model is required"));
      return;
    }
    if (body.hasNonNull("dimensions") && body.get("dimensions").asInt() != DIMENSION) {
      send(exchange, 400, ollamaError("dimensions " + body.get("dimensions") + " not supported: the model gives " + DIMENSION));
      return;
    }
    List<String> inputs = new ArrayList<>();
    JsonNode input = body.path("input");
    if (input.isArray()) input.forEach(n -> inputs.add(n.asText()));
    else if (input.isTextual()) inputs.add(input.asText());
    long start = System.nanoTime();
    ObjectNode out = this.mapper.createObjectNode().put("model", model);
    ArrayNode embeddings = out.putArray("embeddings");
    int tokens = 0;
    if (!inputs.isEmpty()) {
      Response<List<Embedding>> embedded = embed(inputs);
      for (Embedding embedding : embedded.content()) {
        ArrayNode vector = embeddings.addArray();
        for (float f : embedding.vector()) vector.add(f);
      }
      tokens = inputTokens(embedded);
    }
    // load_duration is always 0 here, while Ollama reports the time spent loading the model.
    out.put("total_duration", System.nanoTime() - start).put("load_duration", 0).put("prompt_eval_count", tokens);
    send(exchange, 200, out);
  }

  private void ollamaChat(HttpExchange exchange, JsonNode body) throws IOException {
    String model = body.path("model").asText("");
    if (model.isEmpty()) {
      send(exchange, 400, ollamaError("model is required"));
      return;
    }
    long start = System.nanoTime();
    Prompt prompt = new Prompt("");
    for (JsonNode message : body.path("messages")) {
      String role = message.path("role").asText();
      String content = message.path("content").asText("");
      if ("system".equals(role)) prompt.addSystem(content);
      else prompt.add(role, content, message.path("images").size());
    }
    Reply reply = prompt.reply(body.path("options").path("num_predict").asInt(-1));
    ObjectNode out = this.mapper.createObjectNode().put("model", model).put("created_at", Instant.now().toString());
    out.putObject("message").put("role", "assistant").put("content", reply.text());
    out.put("done_reason", reply.cut() ? "length" : "stop").put("done", true)
        .put("total_duration", System.nanoTime() - start)
        .put("prompt_eval_count", prompt.tokens()).put("eval_count", reply.tokens());
    send(exchange, 200, out);
  }

  private ObjectNode ollamaError(String message) {
    return this.mapper.createObjectNode().put("error", message);
  }

  // Shared ----------------------------------------------------------------------------------------

  private Response<List<Embedding>> embed(List<String> texts) {
    EmbeddingModel embeddings = this.model;
    if (embeddings == null) throw new IllegalStateException("The model stand-in is not started");
    return embeddings.embedAll(texts.stream().map(TextSegment::from).toList());
  }

  private static int inputTokens(Response<?> response) {
    Integer tokens = response.tokenUsage() != null ? response.tokenUsage().inputTokenCount() : null;
    return tokens != null ? tokens : 0;
  }

  /** The text of a string, or of the text blocks of an Anthropic content array, one a line. */
  private static String text(JsonNode content) {
    if (content.isTextual()) return content.asText();
    List<String> texts = new ArrayList<>();
    for (JsonNode block : content) {
      if ("text".equals(block.path("type").asText())) texts.add(block.path("text").asText());
    }
    return String.join("\n", texts);
  }

  /** The number of blocks of an Anthropic content array that are not text (images, documents). */
  private static int attachments(JsonNode content) {
    int count = 0;
    for (JsonNode block : content) {
      if (!"text".equals(block.path("type").asText())) count++;
    }
    return count;
  }

  private static int words(String text) {
    String trimmed = text.strip();
    return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
  }

  private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = this.mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private record Reply(String text, int tokens, boolean cut) {
  }

  /** What a chat request holds: the system text, the last user text and the rest counted. */
  private static final class Prompt {

    private final StringBuilder system = new StringBuilder();
    private String lastUser = "";
    private int otherCharacters = 0;
    private int attachments = 0;
    private int tokens = 0;

    Prompt(String system) {
      addSystem(system);
    }

    void addSystem(String text) {
      this.system.append(text);
      this.tokens += words(text);
    }

    void add(String role, String text, int attachments) {
      if ("user".equals(role)) {
        this.otherCharacters += this.lastUser.length();
        this.lastUser = text;
      } else {
        this.otherCharacters += text.length();
      }
      this.attachments += attachments;
      this.tokens += words(text);
    }

    int tokens() {
      return this.tokens;
    }

    /** The reply, cut to the given number of words if that is positive. */
    Reply reply(int maxTokens) {
      String quote = this.lastUser.strip().replaceAll("\\s+", " ");
      if (quote.length() > QUOTE_LENGTH) quote = quote.substring(0, QUOTE_LENGTH) + "…";
      String text = "You asked: \"" + quote + "\". The prompt gave " + this.system.length()
          + " characters of instructions, " + this.otherCharacters + " characters of other messages and "
          + this.attachments + " attachments.";
      String[] words = text.split(" ");
      if (maxTokens > 0 && words.length > maxTokens) {
        return new Reply(String.join(" ", Arrays.copyOf(words, maxTokens)), maxTokens, true);
      }
      return new Reply(text, words.length, false);
    }
  }

}

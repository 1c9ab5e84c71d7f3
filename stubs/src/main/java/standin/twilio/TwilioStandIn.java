// Stand-in for the Twilio Verify service, which can't be had here, written from the project's
// caller (com.obvavik.base.mfa.sms.TwilioVerify).
package standin.twilio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small Twilio Verify: one HTTP server on the loopback address answering
 * {@code POST /v2/Services/{sid}/Verifications} (starts a verification: a 6-digit code is "sent" by
 * SMS, answered 201) and {@code POST /v2/Services/{sid}/VerificationCheck} (answered 200 with the
 * status "approved", or "pending" for a wrong code, as Twilio does; 404 when no verification is
 * pending for the number). Requests need the Basic credentials given to the constructor (else 401).
 *
 * <p>The code sent to each number is kept so that a test or a person can read it:
 * {@link #codeSentTo(String)}, or the log.
 */
public final class TwilioStandIn implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(TwilioStandIn.class);

  private static final Pattern PATH = Pattern.compile("/v2/Services/([^/]+)/(Verifications|VerificationCheck)");

  private static final SecureRandom RANDOM = new SecureRandom();

  private final ObjectMapper mapper = new ObjectMapper();

  private final String authorization;

  /** The pending code for each service and number. */
  private final Map<String, String> pending = new ConcurrentHashMap<>();

  /** The last code sent to each number. */
  private final Map<String, String> sent = new ConcurrentHashMap<>();

  private @Nullable HttpServer server;

  /**
   * @param apiKey    the API key (account) that requests must give
   * @param apiSecret its secret
   */
  public TwilioStandIn(String apiKey, String apiSecret) {
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Starts the server on the loopback address.
   *
   * @param port the port, 0 for any free port
   * @return the bound port
   */
  public synchronized int start(int port) throws IOException {
    if (this.server != null) throw new IllegalStateException("The Twilio stand-in is already started");
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
    this.server = http;
    return http.getAddress().getPort();
  }

  /** Stops the server. */
  @Override
  public synchronized void close() {
    if (this.server != null) this.server.stop(0);
    this.server = null;
  }

  /**
   * @param to the phone number, in E.164 form
   * @return the last code sent to this number, <code>null</code> if none
   */
  public @Nullable String codeSentTo(String to) {
    return this.sent.get(to);
  }

  /**
   * Runs the stand-in until the process ends.
   *
   * @param args the port (default 8091), the API key and secret (default "key" and "secret")
   */
  public static void main(String[] args) throws IOException {
    TwilioStandIn twilio = new TwilioStandIn(args.length > 1 ? args[1] : "key", args.length > 2 ? args[2] : "secret");
    int port = twilio.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
    System.out.println("Twilio Verify stand-in on http://localhost:" + port);
    Runtime.getRuntime().addShutdownHook(new Thread(twilio::close));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
      if (!m.matches() || !"POST".equals(exchange.getRequestMethod())) {
        send(exchange, 404, error(20404, 404, "The requested resource " + exchange.getRequestURI().getPath() + " was not found"));
      } else if (!this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, error(20003, 401, "Authenticate"));
      } else {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String to = form.getOrDefault("To", "");
        String key = m.group(1) + " " + to;
        if ("Verifications".equals(m.group(2))) {
          // A code stays pending until it is approved and never expires in this stub, unlike
          // Twilio, where a verification lapses after ten minutes.
          String code = this.pending.computeIfAbsent(key, k -> String.format("%06d", RANDOM.nextInt(1_000_000)));
          this.sent.put(to, code);
          LOGGER.info("Verification code {} sent by {} to {}", code, form.getOrDefault("Channel", "sms"), to);
          send(exchange, 201, verification(m.group(1), to, "pending"));
        } else if (!this.pending.containsKey(key)) {
          send(exchange, 404, error(20404, 404, "The requested resource /Services/" + m.group(1) + "/VerificationCheck was not found"));
        } else {
          // Wrong codes may be tried without limit in this stub, unlike Twilio, which cancels the
          // verification after a few failed checks.
          boolean approved = this.pending.get(key).equals(form.get("Code"));
          if (approved) this.pending.remove(key);
          send(exchange, 200, verification(m.group(1), to, approved ? "approved" : "pending"));
        }
      }
    }
  }

  private ObjectNode verification(String service, String to, String state) {
    // The channel is always reported as "sms" whatever Channel the request gave, unlike Twilio,
    // which reports the channel used.
    return this.mapper.createObjectNode().put("sid", "VE" + Integer.toHexString(to.hashCode()))
        .put("service_sid", service).put("to", to).put("channel", "sms").put("status", state)
        .put("valid", "approved".equals(state));
  }

  private ObjectNode error(int code, int status, String message) {
    return this.mapper.createObjectNode().put("code", code).put("message", message)
        .put("more_info", "https://www.twilio.com/docs/errors/" + code).put("status", status);
  }

  private void send(HttpExchange exchange, int status, ObjectNode body) throws IOException {
    byte[] bytes = this.mapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return form;
  }

}

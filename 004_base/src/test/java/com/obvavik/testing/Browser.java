package com.obvavik.testing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client of the running program ({@link TestWebApp#url}) with its own cookies (its own session)
 * and headers sent with every request.
 */
public final class Browser {

  /** The path of the log-in servlet. */
  public static final String AUTHENTICATE = "/servlet/com.obvavik.member.Authenticate";

  /** Headers sent with every request. */
  public final Map<String, String> headers = new LinkedHashMap<>();

  /** The cookies of this client's session. */
  final CookieManager cookies = new CookieManager();

  /**
   * The cookie manager keeps the session cookie, so requests from one Browser share a session.
   */
  private final HttpClient http = HttpClient.newBuilder().cookieHandler(this.cookies).build();

  /**
   * @param method     "GET" (parameters in the query) or "POST" (in a form body)
   * @param nameValues parameter names and values, in pairs
   * @return the response, as text
   */
  public HttpResponse<String> send(String method, String path, String... nameValues) {
    StringBuilder query = new StringBuilder();
    // A trailing name without a value is ignored.
    for (int i = 0; i + 1 < nameValues.length; i += 2) {
      if (query.length() > 0) query.append('&');
      query.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    boolean get = "GET".equals(method);
    // Only a GET puts the parameters in the query; any other method sends them as a form body.
    String url = TestWebApp.url(path) + (get && query.length() > 0 ? "?" + query : "");
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    if (get) request.GET();
    else request.header("Content-Type", "application/x-www-form-urlencoded")
        .method(method, HttpRequest.BodyPublishers.ofString(query.toString()));
    // Added after the content type, and the builder adds rather than replaces, so a "Content-Type"
    // entry gives a second value.
    this.headers.forEach(request::header);
    try {
      return this.http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before turning the exception unchecked.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }

  /** Logs in with a password through the program's log-in servlet. */
  public HttpResponse<String> login(String username, String password) {
    return send("POST", AUTHENTICATE, "action", "login", "login-username", username, "login-password", password);
  }

}

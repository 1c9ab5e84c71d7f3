/*
 * Checks request handling both end to end, through the running web app, and in isolation. The
 * first test sends real HTTP requests. Log-in answers in the accepted type, and credentials sent
 * to a service draw a deprecation Warning header. With serviceStrict set, the same request is
 * refused as gone; the config file is restored and settings reloaded in finally. The other tests
 * drive WebUtilities, PerformanceUtils, WebTransaction and Error against proxy requests and
 * sessions backed by plain maps, so no servlet container is needed.
 */
package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.properties.Settings;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/**
 * Output type, errors and deprecation warnings of requests to the running program, and the
 * request helpers they rest on.
 */
class WebUtilitiesTest {

  /**
   * A service request naming the member, used both with and without Basic credentials.
   */
  private static final String SERVICE = "/service/projects/web67/member-configs?member=web67";

  private static final String AUTHENTICATE = "/servlet/com.obvavik.member.Authenticate";

  /**
   * The Warning header value expected on a deprecated request, compared verbatim.
   */
  private static final String WARNING = "299 - \"Deprecated API\" \"6.2000\"";

  @Test
  void outputTypeErrorsAndDeprecationThroughTheProgram() throws Exception {
    long member = TestWebApp.member("web67", "secret-web67-1");
    TestWebApp.join(member, TestWebApp.group("web67"), "");
    // the log-in servlet answers in the type that the client accepts, XML by default
    String form = "action=login&login-username=web67&login-password=secret-web67-1";
    // With JSON as the only accepted type, the answer is a JSON object.
    assertTrue(send(AUTHENTICATE, "application/json", null, form).body().startsWith("{"));
    // With two types listed, the answer here falls back to XML.
    assertTrue(send(AUTHENTICATE, "application/json, text/plain", null, form).body().startsWith("<"));
    // An unknown action is refused as a bad request.
    assertEquals(400, send(AUTHENTICATE, null, null, "action=x").statusCode());
    // logging in with credentials in a service request is deprecated: a warning, then the licence
    // check refuses the service
    HttpResponse<String> warned = send(SERVICE, null, "web67:secret-web67-1", null);
    assertEquals(403, warned.statusCode());
    assertEquals(WARNING, warned.headers().firstValue("Warning").orElse(null));
    // Without credentials the same request carries no Warning header.
    assertTrue(send(SERVICE, null, null, null).headers().firstValue("Warning").isEmpty());
    // strict: refused as gone
    File global = new File(TestWebApp.folder(), "WEB-INF/config/global.properties");
    String settings = Files.readString(global.toPath());
    try {
      // Appends the strict setting; init with true reloads the settings, so the running app sees
      // the change without a restart.
      Files.writeString(global.toPath(), settings + "\nserviceStrict=true\n");
      Settings.init(Settings.getServletContext(), true);
      HttpResponse<String> gone = send(SERVICE, null, "web67:secret-web67-1", null);
      assertEquals(410, gone.statusCode());
      assertEquals("299 - \"Deprecated API (strict)\" \"6.2000\"", gone.headers().firstValue("Warning").orElse(null));
    } finally {
      // Restores the original file and reloads it even when an assertion fails, so later tests run
      // without strict mode.
      Files.writeString(global.toPath(), settings);
      Settings.init(Settings.getServletContext(), true);
    }
  }

  @Test
  void outputTypePathWinsOverAccept() {
    Map<String, Object> req = new HashMap<>();
    req.put("pathInfo", "/a.v1/b.csv");
    req.put("Accept", "application/json");
    // The extension of the last path segment, csv, wins over a JSON Accept header; the '.v1' in an
    // earlier segment does not count.
    assertEquals(OutputType.CSV, WebUtilities.toOutputType(request(req)));
    req.put("pathInfo", "/a/b.txt");
    // A txt extension does not set the type here, so the JSON Accept header decides.
    assertEquals(OutputType.JSON, WebUtilities.toOutputType(request(req)));
    req.put("Accept", "text/csv");
    req.remove("pathInfo");
    // With no path info, Accept alone decides: text/csv gives CSV.
    assertEquals(OutputType.CSV, WebUtilities.toOutputType(request(req)));
  }

  @Test
  void performanceTimesTransactionsAndErrors() {
    Map<String, Object> attributes = new HashMap<>();
    HttpServletRequest req = request(attributes);
    PerformanceUtils.setPerformanceTime("data", 1, req);
    PerformanceUtils.setPerformanceTime("data", 2, req);
    // Repeated names are kept apart by suffixes: the second and third "data" become data2 and
    // data3.
    PerformanceUtils.setPerformanceTime("data", 3, req);
    PerformanceUtils.setDataProcessPerformanceTime(req, "query", 4);
    attributes.put("com.obvavik.performance.dataprocessname", "search");
    // The call made before the process-name attribute was set leaves no entry. After it, the key
    // is that name, a space and the label, so "search query" holds 5.
    PerformanceUtils.setDataProcessPerformanceTime(req, "query", 5);
    assertEquals(Map.of("data", 1L, "data2", 2L, "data3", 3L, "search query", 5L), PerformanceUtils.getPerformanceTimes(req));

    HttpSession session = session(new HashMap<>());
    // A transaction named cart opened with true, as the later call with true starts it afresh and
    // loses 'item'; the last argument is 60.
    WebTransaction tr = new WebTransaction(session, "cart", true, 60);
    tr.add("item", "book");
    tr.add("none", null);
    assertEquals("book", new WebTransaction(session, "cart", false).get("item"));
    // Reopening with false returns the same objects map held in the session, not a copy.
    assertSame(tr.getObjects(), new WebTransaction(session, "cart", false, 1).getObjects());
    assertNull(new WebTransaction(session, "cart", true).get("item"));
    // Opened with -1, this transaction leaves nothing readable from a later open.
    WebTransaction expired = new WebTransaction(session, "old", true, -1);
    expired.add("item", "pen");
    assertNull(new WebTransaction(session, "old", false).get("item"));
    // Closing removes the transaction from the session, so a later open finds no item.
    tr.close();
    assertNull(new WebTransaction(session, "cart", false).get("item"));

    // The data's XML declaration is dropped and its markup embedded as is, while the message is
    // escaped. Without an exception there is no stacktrace element.
    Error error = new Error("Bad <input> & more", "<?xml version=\"1.0\"?><row id=\"1\"/>");
    String xml = error.toXML();
    assertTrue(xml.contains("<data><row id=\"1\"/></data>"), xml);
    assertTrue(xml.contains("<message>Bad &lt;input&gt; &amp; more</message>"), xml);
    assertFalse(xml.contains("<stacktrace>"));
  }

  /**
   * Sends one request to the running app. A form body makes it a POST with a URL-encoded content
   * type; otherwise the builder's default GET is used. Credentials go as Basic auth,
   * "user:password" Base64-encoded from UTF-8. A new client is made for each call, so no cookies
   * are kept between requests.
   */
  private static HttpResponse<String> send(String path, String accept, String credentials, String form)
      throws Exception {
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(TestWebApp.url(path)));
    if (form != null) req.header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form));
    if (accept != null) req.header("Accept", accept);
    if (credentials != null) req.header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** A request whose attributes, headers and path info are the entries of the map. */
  private static HttpServletRequest request(Map<String, Object> values) {
    // getAttribute and getHeader read the same map, so an entry such as "Accept" serves as either;
    // the path info comes from the "pathInfo" key. Every other method returns null.
    return (HttpServletRequest) Proxy.newProxyInstance(WebUtilitiesTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getAttribute", "getHeader" -> values.get((String) args[0]);
          case "setAttribute" -> values.put((String) args[0], args[1]);
          case "getPathInfo" -> values.get("pathInfo");
          default -> null;
        });
  }

  private static HttpSession session(Map<String, Object> values) {
    // The session's attributes live in the map, so transactions stored by one WebTransaction are
    // visible to the next made on the same session.
    return (HttpSession) Proxy.newProxyInstance(WebUtilitiesTest.class.getClassLoader(),
        new Class<?>[] {HttpSession.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getAttribute" -> values.get((String) args[0]);
          case "setAttribute" -> values.put((String) args[0], args[1]);
          case "removeAttribute" -> values.remove((String) args[0]);
          default -> null;
        });
  }

}

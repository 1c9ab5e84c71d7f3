/*
 * Stands in for one servlet request and response pair. Public fields hold what a request carries
 * and what a response receives, and two dynamic proxies of HttpServletRequest and
 * HttpServletResponse read or write those fields, choosing by method name. A test sets fields such
 * as method, parameters and headers, passes request() and response() to the code under test, then
 * reads status, responseHeaders, body, redirect and contentType. Both proxies, and each session
 * proxy, go through one dispatcher that fits the handler's answer to the method's return type, so
 * a method with no case answers null, false or zero.
 */
package com.obvavik.testing;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * One HTTP exchange as plain fields, seen through the servlet interfaces, for tests of the classes
 * that read a request or write a response without a servlet that hosts them.
 */
public final class FakeHttp {

  public String method = "GET";
  public String serverName = TestWebApp.HOST;
  public @Nullable String pathInfo = null;
  public final Map<String, String> parameters = new LinkedHashMap<>();
  /**
   * Case-insensitive keys, so getHeader("content-type") and getContentType both find a header
   * stored as "Content-Type".
   */
  public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  public final Map<String, Object> attributes = new HashMap<>();
  /** The session attributes; null until a session is asked for. */
  public @Nullable Map<String, Object> session = null;
  /**
   * Fixed for this exchange, so every session proxy reports the same ID, even one made after
   * invalidate.
   */
  public final String sessionId = UUID.randomUUID().toString();

  public int status = 200;
  public final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  public final StringWriter body = new StringWriter();
  public @Nullable String redirect = null;
  public @Nullable String contentType = null;

  private final HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> switch (name) {
    case "getMethod" -> this.method;
    case "getServerName" -> this.serverName;
    case "getPathInfo" -> this.pathInfo;
    // For example, pathInfo "/a/b" gives "/service/a/b", and a null pathInfo gives just
    // "/service".
    case "getRequestURI" -> "/service" + (this.pathInfo != null ? this.pathInfo : "");
    case "getRemoteAddr" -> "127.0.0.1";
    case "getParameter" -> this.parameters.get((String) args[0]);
    case "getParameterMap" -> {
      Map<String, String[]> map = new LinkedHashMap<>();
      // Each parameter has exactly one value, wrapped in a one-element array to fit the servlet
      // map shape.
      this.parameters.forEach((k, v) -> map.put(k, new String[] { v }));
      yield map;
    }
    case "getHeader" -> this.headers.get((String) args[0]);
    case "getContentType" -> this.headers.get("Content-Type");
    case "getAttribute" -> this.attributes.get((String) args[0]);
    case "setAttribute" -> this.attributes.put((String) args[0], args[1]);
    case "removeAttribute" -> this.attributes.remove((String) args[0]);
    // getSession() arrives with null args and creates the session, while getSession(false) may
    // return null.
    case "getSession" -> session(args == null || (Boolean) args[0]);
    case "getInputStream" -> input();
    default -> null;
  });

  private final HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> switch (name) {
    // The assignment's value is discarded by the dispatcher, because setStatus is void.
    case "setStatus" -> this.status = (Integer) args[0];
    case "sendError" -> this.status = (Integer) args[0];
    case "getStatus" -> this.status;
    // Both names replace any earlier value, so only the last value of a header is kept.
    case "setHeader", "addHeader" -> this.responseHeaders.put((String) args[0], (String) args[1]);
    case "getHeader" -> this.responseHeaders.get((String) args[0]);
    case "setContentType" -> this.contentType = (String) args[0];
    // PrintWriter over a Writer adds no buffer of its own, so printed text reaches body without a
    // flush.
    case "getWriter" -> new PrintWriter(this.body);
    case "getOutputStream" -> new ServletOutputStream() {
      // StringWriter.write(int) stores one char per byte, so bytes are not decoded as UTF-8.
      @Override public void write(int b) { FakeHttp.this.body.write(b); }
      @Override public boolean isReady() { return true; }
      @Override public void setWriteListener(WriteListener listener) { }
    };
    case "sendRedirect" -> {
      this.redirect = (String) args[0];
      // The status is set to 302 alongside the location; the yielded value is dropped because
      // sendRedirect is void.
      yield this.status = 302;
    }
    default -> null;
  });

  /** @return the request */
  public HttpServletRequest request() {
    return this.request;
  }

  /** @return the response */
  public HttpServletResponse response() {
    return this.response;
  }

  private @Nullable HttpSession session(boolean create) {
    if (this.session == null && !create) return null;
    if (this.session == null) this.session = new HashMap<>();
    // Captured in a local, so this proxy keeps using its own map even after invalidate clears the
    // field.
    Map<String, Object> s = this.session;
    return proxy(HttpSession.class, (name, args) -> switch (name) {
      case "getId" -> this.sessionId;
      case "getAttribute" -> s.get((String) args[0]);
      case "setAttribute" -> s.put((String) args[0], args[1]);
      case "removeAttribute" -> s.remove((String) args[0]);
      case "invalidate" -> {
        // Afterwards getSession(false) returns null, and getSession(true) starts with an empty
        // map.
        this.session = null;
        yield null;
      }
      default -> null;
    });
  }

  private static ServletInputStream input() {
    // An empty body: read() returns -1 at once.
    ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
    return new ServletInputStream() {
      @Override public int read() { return in.read(); }
      @Override public boolean isFinished() { return true; }
      @Override public boolean isReady() { return true; }
      @Override public void setReadListener(ReadListener listener) { }
    };
  }

  private interface Handler {
    /**
     * Takes the method name and its arguments, which are null for a method with no parameters;
     * overloads are told apart only by name.
     */
    @Nullable Object handle(String name, Object @Nullable [] args);
  }

  private static <T> T proxy(Class<T> type, Handler handler) {
    return type.cast(Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
      // Object's own methods are answered by identity, so proxies work as map keys and never reach
      // the handler.
      if (m.getName().equals("toString")) return type.getSimpleName();
      if (m.getName().equals("hashCode")) return System.identityHashCode(p);
      if (m.getName().equals("equals")) return p == args[0];
      Object value = handler.handle(m.getName(), args);
      Class<?> r = m.getReturnType();
      // Void methods always return null; methods returning objects pass the handler's value
      // through unchanged, null included.
      if (!r.isPrimitive() || r == void.class) return r == void.class ? null : value;
      // A primitive return takes the value only when it is present and, for boolean, really a
      // Boolean.
      if (value != null && (r != boolean.class || value instanceof Boolean)) return value;
      // Otherwise falls back to false, a long 0 or an int 0. For example, an unhandled
      // getContentLength gives 0 and isRequestedSessionIdValid gives false.
      return r == boolean.class ? Boolean.FALSE : r == long.class ? Long.valueOf(0) : Integer.valueOf(0);
    }));
  }

}

// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.servlet;

import com.obvavik.base.generator.GeneratorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the generators: maps the service path (the path info, or the servlet path) to a generator
 * class named in <code>WEB-INF/config/services.properties</code> (<code>/path/{var}=class.Name</code>),
 * calls it and answers with its XML, or with the JSON that it left in the request attribute
 * {@link #JSON_ATTRIBUTE}, and the status that it set.
 */
public final class BerliozServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(BerliozServlet.class);

  /** The services configuration, under the web application. */
  private static final String SERVICES = "/WEB-INF/config/services.properties";

  /** Request attribute holding an object whose <code>toString()</code> is the JSON to answer with. */
  private static final String JSON_ATTRIBUTE = "org.obvavik.berlioz.json";

  /** The request attribute holding an AutoCloseable that is closed once the response is written. */
  private static final String FINISH_ATTRIBUTE = "com.obvavik.base.generator.spi.finish";

  private final GeneratorFactory factory = new GeneratorFactory();

  private transient List<Service> services = List.of();

  /** A service: the path segments (<code>{name}</code> for a variable) and the generator class. */
  private record Service(String[] segments, String generator, long variables) {
  }

  @Override
  public void init() throws ServletException {
    Properties config = new Properties();
    try (InputStream in = getServletContext().getResourceAsStream(SERVICES)) {
      if (in == null) LOGGER.warn("No services configuration at {}", SERVICES);
      else config.load(in);
    } catch (IOException ex) {
      throw new ServletException("Unable to read " + SERVICES, ex);
    }
    List<Service> list = new ArrayList<>();
    for (String path : config.stringPropertyNames()) {
      String[] segments = split(path);
      long variables = Arrays.stream(segments).filter(s -> s.startsWith("{")).count();
      list.add(new Service(segments, config.getProperty(path).trim(), variables));
    }
    // Literal paths win over paths with variables
    list.sort(Comparator.comparingLong(Service::variables));
    this.services = list;
    LOGGER.info("Loaded {} services", list.size());
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String path = req.getPathInfo() != null ? req.getPathInfo() : req.getServletPath();
    Map<String, String> variables = new HashMap<>();
    Service service = find(path, variables);
    if (service == null && path.matches(".*\\.(xml|json|csv)")) {
      path = path.substring(0, path.lastIndexOf('.'));
      service = find(path, variables);
    }
    if (service == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    ServletContentRequest content = new ServletContentRequest(req, res, path, variables);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      try {
        this.factory.getInstance(service.generator()).process(content, xml);
      } catch (BerliozException | IOException | RuntimeException ex) {
        LOGGER.error("Service {} ({}) failed", path, service.generator(), ex);
        req.setAttribute("javax.servlet.error.exception", ex);
        req.setAttribute("javax.servlet.error.exception_type", ex.getClass());
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      Object json = req.getAttribute(JSON_ATTRIBUTE);
      String body = json != null ? json.toString() : "";
      boolean isJSON = !body.isBlank();
      res.setStatus(content.status.code());
      res.setContentType(isJSON ? "application/json;charset=utf-8" : "application/xml;charset=utf-8");
      res.getWriter().write(isJSON ? body : xml.toString());
    } finally {
      // What the generator's adaptor left to finish after the response (e.g. its database)
      if (req.getAttribute(FINISH_ATTRIBUTE) instanceof AutoCloseable finish) {
        try {
          finish.close();
        } catch (Exception ex) {
          LOGGER.warn("Unable to finish service {}", path, ex);
        }
      }
    }
  }

  /**
   * Returns the first service matching the path and puts the values of its variables in the map.
   */
  private @Nullable Service find(String path, Map<String, String> variables) {
    String[] segments = split(path);
    for (Service service : this.services) {
      if (service.segments().length != segments.length) continue;
      variables.clear();
      boolean matches = true;
      for (int i = 0; i < segments.length && matches; i++) {
        String s = service.segments()[i];
        if (s.length() > 2 && s.startsWith("{") && s.endsWith("}")) {
          variables.put(s.substring(1, s.length() - 1), segments[i]);
          matches = !segments[i].isEmpty();
        } else {
          matches = s.equals(segments[i]);
        }
      }
      if (matches) return service;
    }
    variables.clear();
    return null;
  }

  private static String[] split(String path) {
    String p = path.trim().replaceAll("^/+|/+$", "");
    return p.isEmpty() ? new String[0] : p.split("/");
  }

  /**
   * The content request over the HTTP request and response.
   */
  private static final class ServletContentRequest implements ContentRequest {

    private final HttpServletRequest req;
    private final HttpServletResponse res;
    private final String path;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private ContentStatus status = ContentStatus.OK;

    ServletContentRequest(HttpServletRequest req, HttpServletResponse res, String path, Map<String, String> variables) {
      this.req = req;
      this.res = res;
      this.path = path;
      req.getParameterMap().forEach((name, values) -> {
        if (values.length > 0) this.parameters.put(name, values[0]);
      });
      this.parameters.putAll(variables);
    }

    @Override
    public HttpServletRequest getHttpRequest() {
      return this.req;
    }

    @Override
    public HttpServletResponse getHttpResponse() {
      return this.res;
    }

    @Override
    public String getPath() {
      return this.path;
    }

    @Override
    public @Nullable String getParameter(String name) {
      return this.parameters.get(name);
    }

    @Override
    public String getParameter(String name, String def) {
      String value = this.parameters.get(name);
      return value == null || value.isEmpty() ? def : value;
    }

    @Override
    public Map<String, String> getParameters() {
      return this.parameters;
    }

    @Override
    public @Nullable Object getAttribute(String name) {
      return this.req.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
      this.req.setAttribute(name, value);
    }

    @Override
    public void setStatus(ContentStatus status) {
      this.status = status;
    }
  }

}

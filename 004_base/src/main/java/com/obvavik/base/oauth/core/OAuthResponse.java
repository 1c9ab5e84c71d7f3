/*
 * Collects OAuth response parameters in an enum-keyed map and serializes them in one of four ways:
 * as a redirect to location with the parameters in the query or fragment, as a form-encoded body,
 * as JSON, or as XML. Subclasses fix the HTTP status through the constructor and fill the map
 * through setParameter or setScope, then the caller picks one to*Message method. Each body format
 * skips empty values, marks the response no-store, and, when the status is 401, adds a Bearer
 * WWW-Authenticate challenge built from realm and the same parameters.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.util.Strings;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.LoggerFactory;

/**
 * Build OAuth response that can be sent back.
 *
 */
public abstract class OAuthResponse {

  private static final String NO_STORE = "no-store";

  /**
   * An EnumMap, so every serialization emits parameters in the enum's declaration order, not in
   * insertion order.
   */
  protected Map<OAuthParameter, String> parameters;

  /**
   * Redirect target; only toQueryMessage reads it, and a null value yields an empty redirect
   * string.
   */
  protected String location;
  /**
   * Only read when building the WWW-Authenticate challenge for a 401 response.
   */
  protected String realm;

  private final int status;

  protected OAuthResponse(int status) {
    this.parameters = new EnumMap<>(OAuthParameter.class);
    this.status = status;
  }

  public OAuthResponse location(String location) {
    this.location = location;
    return this;
  }

  public OAuthResponse setScope(String value) {
    this.parameters.put(OAuthParameter.scope, value);
    return this;
  }

  protected OAuthResponse setParameter(OAuthParameter key, String value) {
    this.parameters.put(key, value);
    return this;
  }

  /**
   * A response carrying access_token places its parameters in the URI fragment; any other response
   * places them in the query string.
   */
  public void toQueryMessage(HttpServletResponse res) throws IOException {
    boolean hasAccessToken = this.parameters.containsKey(OAuthParameter.access_token);

    String redirect = hasAccessToken
        ? computeFragmentRedirectURI(this.location, this.parameters)
        : computeQueryRedirectURI(this.location, this.parameters);

    res.setStatus(this.status);
    res.sendRedirect(redirect);
  }

  /**
   * Encodes the body before any header is set, then writes it with the same name=value encoding
   * that the redirects use.
   */
  public void toBodyMessage(HttpServletResponse res) throws IOException {
    String body = toURLEncodedFormat(this.parameters);
    res.setStatus(this.status);
    res.setContentType("application/x-www-form-urlencoded");
    res.setCharacterEncoding(StandardCharsets.UTF_8.name());
    if (this.status == HttpServletResponse.SC_UNAUTHORIZED) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", toSafeHeader(header));
    }
    res.setHeader("Cache-Control", NO_STORE);
    PrintWriter w = res.getWriter();
    w.write(body);
    w.close();
  }

  public void toJSONMessage(HttpServletResponse res) {
    try {
      res.setStatus(this.status);
      res.setContentType("application/json; charset=utf-8");
      res.setCharacterEncoding(StandardCharsets.UTF_8.name());
      if (this.status == HttpServletResponse.SC_UNAUTHORIZED) {
        String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
        res.setHeader("WWW-Authenticate", toSafeHeader(header));
      }
      res.setHeader("Cache-Control", NO_STORE);
      PrintWriter w = res.getWriter();
      writeJSON(w, this.parameters);
      w.flush();
      w.close();
    } catch (IOException ex) {
      LoggerFactory.getLogger(OAuthResponse.class).error("Unable to write JSON response", ex);
    }
  }

  /**
   * Turns each CR or LF into a space, so a parameter value cannot split the header into extra
   * lines.
   */
  private static @Nullable String toSafeHeader(@Nullable String value) {
    if (value == null) return null;
    return value.replaceAll("[\\r\\n]", " ");
  }

  public void toXMLMessage(HttpServletResponse res) {
    try {
      res.setStatus(this.status);
      if (this.status == HttpServletResponse.SC_UNAUTHORIZED) {
        String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
        res.setHeader("WWW-Authenticate", toSafeHeader(header));
      }
      res.setContentType("application/xml; charset=utf-8");
      res.setCharacterEncoding(StandardCharsets.UTF_8.name());
      res.setHeader("Cache-Control", NO_STORE);
      PrintWriter w = res.getWriter();
      writeXML(w, this.parameters);
      w.flush();
      w.close();
    } catch (IOException ex) {
      LoggerFactory.getLogger(OAuthResponse.class).error("Unable to write JSON response", ex);
    }
  }

  /**
   * Utility method to build the Bearer challenge for the WWW-Authenticate header.
   *
   * @param realm      describes in which context the error occurred
   * @param parameters the parameters for this type of response
   * @return a string to use as header value for WWW_AUTHENTICATE
   */
  public static String encodeWWWAuthenticateHeader(String realm, Map<OAuthParameter, String> parameters) {
    final StringBuilder out = new StringBuilder();
    out.append("Bearer ");
    if (!Strings.isEmpty(realm)) {
      out.append("realm=\"").append(realm).append("\",");
    }
    for (Map.Entry<OAuthParameter, String> entry : parameters.entrySet()) {
      String name = entry.getKey().name();
      String value = entry.getValue();
      if (!Strings.isEmpty(value)) {
        out.append(name).append("=\"").append(value).append("\",");
      }
    }
    // Drops the final character, which is the trailing comma after the last pair; with an empty
    // realm and no non-empty values it drops the space instead, leaving just Bearer.
    return out.substring(0, out.length() - 1);
  }

  private static String computeFragmentRedirectURI(@Nullable String redirectURI, Map<OAuthParameter, String> parameters) {
    StringBuilder url = new StringBuilder();
    if (redirectURI != null) {
      url.append(redirectURI);
      // The refresh token is removed from the shared map itself, so it is left out of the fragment
      // and also missing from any later serialization of this response.
      parameters.remove(OAuthParameter.refresh_token);
      String fragment = toURLEncodedFormat(parameters);
      // Checking isEmpty after the removal means no bare # is appended when nothing is left to
      // send.
      if (!Strings.isEmpty(fragment) && !parameters.isEmpty()) {
        url.append("#").append(fragment);
      }
    }
    return url.toString();
  }

  private static String computeQueryRedirectURI(@Nullable String redirectURI, Map<OAuthParameter, String> parameters) {
    StringBuilder url = new StringBuilder();
    if (redirectURI != null) {
      url.append(redirectURI);
      // The parameters are joined with & when the redirect URI already has a query, so /cb?x=1
      // with code=abc becomes /cb?x=1&code=abc, and /cb becomes /cb?code=abc.
      boolean containsQuestionMark = redirectURI.contains("?");
      String query = toURLEncodedFormat(parameters);
      if (!Strings.isEmpty(query)) {
        if (containsQuestionMark) {
          url.append("&").append(query);
        } else {
          url.append("?").append(query);
        }
      }
    }
    return url.toString();
  }

  /**
   * Skips empty values and encodes names and values as UTF-8 form data, so a state of a b is sent
   * as state=a+b, with & between pairs.
   */
  private static String toURLEncodedFormat(Map<OAuthParameter, String> parameters) {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<OAuthParameter, String> parameter : parameters.entrySet()) {
      final String name = parameter.getKey().name();
      final String value = parameter.getValue();
      if (Strings.isEmpty(value)) continue;
      final String encodedName = encode(name);
      final String encodedValue = encode(value);
      if (result.length() > 0) {
        result.append('&');
      }
      result.append(encodedName).append('=').append(encodedValue);
    }
    return result.toString();
  }

  private static String encode(final String content) {
    return URLEncoder.encode(content, StandardCharsets.UTF_8);
  }

  private static void writeJSON(PrintWriter writer, Map<OAuthParameter, String> parameters) {
    try (JsonGenerator generator = Json.createGenerator(writer)) {
      generator.writeStartObject();
      for (Map.Entry<OAuthParameter, String> p : parameters.entrySet()) {
        OAuthParameter name = p.getKey();
        String value = p.getValue();
        if (Strings.isEmpty(value)) continue;
        // expires_in is written as a JSON number, so its value must parse as a long or
        // Long.parseLong throws NumberFormatException.
        if (OAuthParameter.expires_in == name) {
          generator.write(name.name(), Long.parseLong(value));
        } else {
          generator.write(name.name(), value);
        }
      }
      generator.writeEnd();
      generator.flush();
    }
  }

  /**
   * Writes a single oauth element and passes each non-empty parameter to the XML writer through
   * attribute, then closes the element and flushes.
   */
  private static void writeXML(PrintWriter writer, Map<OAuthParameter, String> parameters) throws IOException {
    XMLWriter xml = new XMLWriterImpl(writer);
    xml.openElement("oauth");
    for (Map.Entry<OAuthParameter, String> p : parameters.entrySet()) {
      String name = p.getKey().name();
      String value = p.getValue();
      if (Strings.isEmpty(value)) continue;
      xml.attribute(name, value);
    }
    xml.closeElement();
    xml.flush();
  }

}

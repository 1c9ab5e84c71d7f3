package com.obvavik.base.jwt;

import com.obvavik.common.net.URLCoder;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Represents an openid-configuration (.well-known) configuration for an authority.
 *
 * <p>Allows to find the jwks_uri for the specific authority.
 *
 */
public final class OpenIdConfiguration {

  /**
   * Where to find the .well-known.
   */
  private static final String WELL_KNOWN_OPENID_CONFIGURATION = "/.well-known/openid-configuration";

  private final Map<String, Object> config;

  /**
   * Internal constructor.
   *
   * @param config The configuration.
   */
  OpenIdConfiguration(Map<String, Object> config) {
    this.config = config;
  }

  public Object getValue(String key) {
    return this.config.get(key);
  }

  /**
   * Return the jwks_uri for this authority.
   *
   * @return the JWKS uri or <code>null</code> if not available.
   */
  public @Nullable String getJwksUri() {
    Object value = this.config.get("jwks_uri");
    if (value != null)
      return value.toString();

    return null;
  }

  public static OpenIdConfiguration load(String authorityUrl) throws JWTException {
    URL url = urlForAuthority(authorityUrl, null);
    return loadFromURL(url);
  }

  public static OpenIdConfiguration loadMicrosoft(String authorityUrl, String appid) throws JWTException {
    URL url = urlForAuthority(authorityUrl, appid);
    return loadFromURL(url);
  }

  private static OpenIdConfiguration loadFromURL(URL url) throws JWTException {
    LoggerFactory.getLogger(OpenIdConfiguration.class).info("Loading OpenID configuration from {}", url);
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new JWTException("Unable to load openid-configuration from "+url+": HTTP "+connection.getResponseCode());
      }
      // parse configuration
      return parse(connection.getInputStream());
    } catch (IOException ex) {
      throw new JWTException("Unable to load openid-configuration from " + url, ex);
    }
  }

  /**
   * Get the url.
   *
   * @param authorityUrl The base URL.
   *
   * @return The URL.
   *
   * @throws IllegalArgumentException If not a valid URL.
   */
  private static URL urlForAuthority(String authorityUrl, @Nullable String appid) {
    String url = authorityUrl + WELL_KNOWN_OPENID_CONFIGURATION;
    if (appid != null) {
      // The appid is URL-encoded so reserved characters cannot change the query.
      url = url + "?appid=" + URLCoder.encode(appid);
    }
    try {
      URI uri = new URI(url).normalize();
      return uri.toURL();
    } catch (MalformedURLException | URISyntaxException ex) {
      throw new IllegalArgumentException("Invalid jwks uri", ex);
    }
  }

  /**
   * Read an openid-configuration from an input stream.
   *
   * @param in The input stream to read from.
   *
   * @return the OpenID configuration
   */
  static OpenIdConfiguration parse(InputStream in) {
    // initialize variables
    Map<String, Object> config = new HashMap<>();
    // temporary values
    JsonParser.Event event = null;
    String name = null;
    List<Object> array = null;
    try (JsonParser parser = Json.createParser(in)) {
      while (parser.hasNext()) {
        event = parser.next();
        switch (event) {
          case KEY_NAME:
            name = parser.getString();
            break;
          case VALUE_STRING:
            assert name != null;
            config.put(name, parser.getString());
            break;
          case VALUE_NUMBER:
            assert name != null;
            // Every number is read as a long, so fractions are truncated.
            config.put(name, parser.getLong());
            break;
          case VALUE_TRUE:
            assert name != null;
            config.put(name, true);
            break;
          case VALUE_FALSE:
            assert name != null;
            config.put(name, false);
            break;
          case START_ARRAY:
            // Array items are never added, so every array is stored as an empty list.
            array = new ArrayList<>();
            break;
          case END_ARRAY:
            // The array is stored under the last key name; nested values can overwrite top-level
            // entries of the same name.
            config.put(name, array);
            array = null;
            break;
          default:
            // nothing to do yet
        }
      }
    }
    return new OpenIdConfiguration(config);
  }

}

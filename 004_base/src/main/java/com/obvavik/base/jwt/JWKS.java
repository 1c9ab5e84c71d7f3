package com.obvavik.base.jwt;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Represents a loaded JWKS for an authority.
 *
 * @see JSONWebKey
 *
 */
public final class JWKS {

  private final Map<String, JSONWebKey> keys = new HashMap<>();
  final long expires;

  /**
   * Construct a JWKS from the list of keys and extracting the key id to index.
   *
   * @param keys The keys.
   * @param expires When the keys expires.
   */
  JWKS(List<JSONWebKey> keys, long expires) {
    this.expires = expires;
    for (JSONWebKey key : keys) {
      // Keys sharing an id overwrite each other, so only the last one is kept.
      this.keys.put(key.getKeyId(), key);
    }
  }

  /**
   * Returns the key for the specified identifier.
   *
   * @param keyId The identifier of the key.
   * @return The corresponding key, <code>null</code> if not found in the JWKS.
   */
  public @Nullable JSONWebKey getKey(String keyId) {
    return this.keys.get(keyId);
  }

  /**
   * @return the list of key IDs for this JWKS.
   */
  public Set<String> keyIds() {
    return this.keys.keySet();
  }

  /**
   * @return the keys.
   */
  public Collection<JSONWebKey> keys() {
    return this.keys.values();
  }

  /**
   * @return true if this JWKS has expired; false otherwise.
   */
  public boolean hasExpired() {
    // An expiry of 0, used when no cache headers are found, always counts as expired, so the set
    // is reloaded on the next lookup.
    return this.expires < System.currentTimeMillis();
  }

  /**
   * Load the JWKS from the specified URL.
   *
   * @param url The url to load the JWKS from.
   *
   * @return The corresponding JWKS object.
   *
   * @throws JWTException If thrown while loading the JSON Web Key Set.
   */
  public static JWKS load(String url) throws JWTException {
    try {

      // open connection
      URI uri = new URI(url).normalize();
      LoggerFactory.getLogger(JWKS.class).info("Loading JWKS from {}", url);
      HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
      // Only HTTP 200 is accepted; redirects and other statuses fail the load.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new JWTException("Unable to parse JWKS from "+url+" HTTP "+connection.getResponseCode());
      }
      // get expiration time
      long expires = getExpires(connection);
      // parse key
      List<JSONWebKey> keys = JWKS.parse(connection.getInputStream());
      return new JWKS(keys, expires);
    } catch (IOException | URISyntaxException ex) {
      throw new JWTException("Unable to load JWKS from " + url, ex);
    }
  }

  /**
   * Read a JWKS from an input stream.
   *
   * @param in The input stream to read from.
   *
   * @return A list containing the JSON Web Keys.
   */
  static List<JSONWebKey> parse(InputStream in) {
    List<JSONWebKey> keys = new ArrayList<>();
    String name = null;
    List<String> array = null;
    JSONWebKey key = null;
    JsonParser.Event event;
    // This is a flat event scan rather than a tree walk: the last key name seen decides what each
    // string value means.
    try (JsonParser parser = Json.createParser(in)) {
      while (parser.hasNext()) {
        event = parser.next();
        switch (event) {
          case KEY_NAME:
            name = parser.getString();
            break;
          case VALUE_STRING:
            if (key != null) {
              // A string inside an array is also applied as a key field under the array's name,
              // then collected for the array.
              updateKey(key, name, parser.getString());
              if (array != null) {
                array.add(parser.getString());
              }
            }
            break;
          case START_ARRAY:
            if ("keys".equals(name)) {
              // Starting the keys array discards anything collected before it.
              keys = new ArrayList<>();
            } else {
              array = new ArrayList<>();
            }
            break;
          case START_OBJECT:
            // Only the outermost object inside the array becomes a key; a nested object does not
            // create another.
            if (key == null) {
              key = new JSONWebKey();
            }
            break;
          case END_OBJECT:
            if (key != null) {
              // Any object that ends while a key is open closes that key, including the top-level
              // object when no key is open.
              keys.add(key);
              key = null;
            }
            break;
          case END_ARRAY:
            // Only the x5c array is stored on the key; other arrays are discarded.
            if (key != null && "x5c".equals(name)) {
              assert array != null;
              key.setX509CertificateChain(array);
            }
            array = null;
            break;
          default:
            // nothing
        }
      }
    }
    return keys;
  }

  /**
   * Update the key with the value
   * @param key the key to update
   * @param name the name of the value
   * @param value the string value.
   */
  private static void updateKey(JSONWebKey key, @Nullable String name, String value) {
    if ("kty".equals(name)) {
      key.setKeyType(value);
    } else if ("use".equals(name)) {
      key.setUse(value);
    } else if ("kid".equals(name)) {
      key.setKeyId(value);
    } else if ("x5u".equals(name)) {
      key.setX509Uri(value);
    } else if ("x5t".equals(name)) {
      key.setX509Thumbnail(value);
    } else if ("n".equals(name)) {
      key.setN(value);
    } else if ("e".equals(name)) {
      key.setE(value);
    } else if ("x".equals(name)) {
      key.setX(value);
    } else if ("y".equals(name)) {
      key.setY(value);
    } else if ("crv".equals(name)) {
      key.setCurve(value);
    }
  }

  /**
   * Get the expires value from the header of the response.
   *
   * @param connection The connection.
   *
   * @return The expires value or 0 if not available.
   */
  private static long getExpires(HttpURLConnection connection) {
    String cacheControl = connection.getHeaderField("Cache-Control");
    if (cacheControl != null) {
      Pattern pattern = Pattern.compile("max-age=(\\d+)");
      Matcher m = pattern.matcher(cacheControl);
      if (m.find()) {
        // Cache-Control max-age wins over Expires, e.g. max-age=3600 expires one hour from now.
        long maxAgeSeconds = Long.parseLong(m.group(1));
        return System.currentTimeMillis() + maxAgeSeconds * 1000;
      }
    }
    // Returns 0 when there is no Expires header or it cannot be parsed.
    return connection.getHeaderFieldDate("Expires", 0);
  }
}

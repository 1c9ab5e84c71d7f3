package com.obvavik.base.oauth.jwt;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Represents the Claims in a JWT Claim-set.
 *
 */
public final class JWTClaimSet {

  /**
   * Holds the underlying set of claims.
   */
  private final List<JWTClaim> claims = new ArrayList<>();

  /**
   * Adds a new claim to the set.
   *
   * @param claim The claim to add.
   */
  public void add(JWTClaim claim) {
    Objects.requireNonNull(claim, "Cannot add null claim to set");
    // Claim names are unique in the set; adding a name already present replaces it in place and
    // keeps its position.
    int i = find(claim.name());
    if (i < 0) this.claims.add(claim);
    else this.claims.set(i, claim);
  }

  /**
   * Sets the name of the issuer.
   * 
   * @param issuer the name of the issuer
   */
  public void setIssuer(String issuer) {
    add(new JWTClaim(JWTClaim.Registered.iss, issuer));
  }

  /**
   * Sets the audience that the claim set is intended for.
   *
   * @param audience the name of the audience the claim set is intended for
   */
  public void setAudience(String audience) {
    add(new JWTClaim(JWTClaim.Registered.aud, audience));
  }

  /**
   * Sets the subject (whom the claim set refers to).
   *
   * @param subject the data of the subject whom the claim set refers to
   */
  public void setSubject(String subject) {
    add(new JWTClaim(JWTClaim.Registered.sub, subject));
  }

  /**
   * Adds any new claim or replaces it if already set.
   *
   * @param name    The name of the claim
   * @param value   The value of the claim
   */
  public void addClaim(String name, String value) {
    add(JWTClaim.newJWTClaim(name, value));
  }

  /**
   * Sets the IAT value to now.
   */
  public void setIssuedAtToNow() {
    // The value is in seconds since the epoch despite the variable name, for example 1700000000123
    // ms gives 1700000000.
    long nowInMinutes = System.currentTimeMillis() / 1000;
    add(new JWTClaim(JWTClaim.Registered.iat, nowInMinutes));
  }

  /**
   * Returns whether the set has the specified claim.
   * 
   * @param claim The name of the claim
   * @return whether the set has the specified claim.
   */
  public boolean has(String claim) {
    return find(claim) != -1;
  }

  /**
   * Returns whether the set has the specified claim.
   * 
   * @param claim The claim
   * @return whether the set has the specified claim.
   */
  public boolean has(JWTClaim.Registered claim) {
    return find(claim.name()) != -1;
  }

  /**
   * Removes a claim.
   * <p>
   * It can be a registered or public claim.
   *
   * @param claim The name of the claim to remove
   */
  public void remove(String claim) {
    Objects.requireNonNull(claim, "Cannot remove null claim from set");
    int i = find(claim);
    if (i >= 0) this.claims.remove(i);
  }

  /**
   * Returns the claims as an unmodifiable list.
   *
   * @return list of claims in this set.
   */
  public List<JWTClaim> asList() {
    return Collections.unmodifiableList(this.claims);
  }

  /**
   * Returns the claim by name
   *
   * @param name the name of the claim to get
   */
  public @Nullable JWTClaim get(String name) {
    for (JWTClaim claim : this.claims) {
      if (claim.name().equals(name)) return claim;
    }
    return null;
  }

  /**
   * Returns the claim by name
   *
   * @param claim the registered claim to get
   */
  public @Nullable JWTClaim get(JWTClaim.Registered claim) {
    return get(claim.name());
  }

  /**
   * Returns the number of claims in this set.
   *
   * @return number of claims in this set.
   */
  public int size() {
    return this.claims.size();
  }

  public Map<String, String> asMap() {
    Map<String,String> map = new HashMap<String,String>();
    for (JWTClaim claim : this.claims)
      map.put(claim.name(), claim.value());
    return map;
  }

  /**
   * Returns this claim set as JSON.
   * <p>
   * For example:
   *
   * <pre>
   * {"iss":"https://client.example.org/","aud":"https://server.example.com/",
   *  "jti":"31585173-506d-46ab-85dc-8b7d62a61618"}
   * </pre>
   */
  public String toJSON() {
    StringWriter out = new StringWriter();
    // Claims are written in insertion order, and replaced claims keep their original position.
    try (JsonGenerator json = Json.createGenerator(out)) {
      json.writeStartObject();
      for (JWTClaim claim : this.claims)
        claim.writeJSON(json);
      json.writeEnd();
      json.flush();
    }
    return out.toString();
  }

  /**
   * @return whether the claim set has expired.
   */
  public boolean hasExpired() {
    JWTClaim claim = get(JWTClaim.Registered.exp);
    if (claim == null)
      return false;
    // Expiry is inclusive: a token with exp equal to the current second is already expired.
    return (System.currentTimeMillis() / 1000) >= claim.longValue();
  }

  /**
   * Checks whether a particular claim has the required value.
   *
   * @param claim The claim name
   * @param value The expected value for that claim
   *
   * @return true if the value matches the one expected, or if the claim is not in the set; false otherwise
   */
  public boolean matchValue(JWTClaim.Registered claim, @Nullable String value) {
    JWTClaim c = get(claim);
    // A null expected value, or a missing claim, counts as a match; callers needing the claim must
    // check has() first. A claim holding several values matches any one of them.
    return (c == null || value == null) || (value.equals(c.value())) || c.values().contains(value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || this.getClass() != o.getClass()) return false;
    JWTClaimSet that = (JWTClaimSet) o;
    return this.claims.equals(that.claims);
  }

  @Override
  public int hashCode() {
    return this.claims.hashCode();
  }

  /**
   * Parses a JWT claim set back from a JSON string
   */
  public static @Nullable JWTClaimSet parseJSON(String json) throws ParseException {
    JWTClaimSet set = null;
    try (JsonParser parser = Json.createParser(new StringReader(json))) {
      try {
        String name = null;
        List<String> array = null;
        while (parser.hasNext()) {
          JsonParser.Event event = parser.next();
          if (event == JsonParser.Event.START_OBJECT) {
              // Only one object is accepted; a nested object or a second top-level object is
              // rejected.
              if (set == null) set = new JWTClaimSet();
              else throw new ParseException("Unexpected new object in claim set", (int) parser.getLocation().getStreamOffset());
          } else if (event == JsonParser.Event.KEY_NAME) {
            name = parser.getString();
          } else if (set != null) {
            // Parse value based on type
            assert(name != null);
            if (event == JsonParser.Event.START_ARRAY) {
              // An array, such as several audiences, becomes one claim holding all its values.
              array = new ArrayList<>();
            } else if (event == JsonParser.Event.END_ARRAY) {
              set.add(new JWTClaim(name, array));
              array = null;
            } else if (array != null) {
              array.add(event == JsonParser.Event.VALUE_STRING ? parser.getString() : parser.getValue().toString());
            } else if (event == JsonParser.Event.VALUE_STRING) {
              // Parsed claims use the public constructors, so registered names such as iss keep
              // AnyString typing and exp becomes a Long only because it is a JSON number.
              set.add(new JWTClaim(name, parser.getString()));
            } else if (event == JsonParser.Event.VALUE_NUMBER) {
              // getLong drops any fractional part, so 1.9 is read as 1.
              set.add(new JWTClaim(name, parser.getLong()));
            } else if (event == JsonParser.Event.VALUE_TRUE) {
              set.add(new JWTClaim(name, true));
            } else if (event == JsonParser.Event.VALUE_FALSE) {
              set.add(new JWTClaim(name, false));
            }
          }
        }
      } catch (Exception ex) {
        // Any failure, including invalid claim values, is rethrown as a ParseException carrying
        // the offset where parsing stopped.
        throw new ParseException("Unable to parse", (int) parser.getLocation().getStreamOffset());
      }
    }
    // Returns null when the input has no object at all, for example a bare JSON string.
    return set;
  }

  private int find(String name) {
    for (int i = 0; i < this.claims.size(); i++)
      if (this.claims.get(i).name().equals(name)) return i;
    return -1;
  }

}

package com.obvavik.base.oauth.jwt;

import jakarta.json.stream.JsonGenerator;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A claim within a JWT Claims Set.
 *
 * <p>A claim is a name/value pair. The value can either be
 * a {@link Registered} claim, or a public one.
 *
 * <p>This class is immutable.
 *
 * <p>A claim can have different datatypes, defined in {@link Datatype}.
 * If the claim is a registered one, it can only be a limited set of
 * valid datatypes, as defined in {@link Datatype#checkValue(String)}.
 * In that case, it is recommended to always use the constructors specific
 * to each claim.
 *
 */
public class JWTClaim implements Serializable {

  private static final long serialVersionUID = 8916286190266508070L;

  public enum Datatype {
    StringOrURI {
      @Override
      public @Nullable String checkValue(@Nullable String value) {
        if (value == null)
          return "Invalid claim value: null";
        else if (value.isEmpty())
          return "Invalid claim value: empty";
        else {
          // non-spec: if it looks like an URI then we parse as URI to validate
          if (value.contains(":"))
            try {
              URI.create(value);
            } catch (IllegalArgumentException ex) {
              return "Invalid claim value: not a valid URI";
            }
          return null;
        }
      }
    },
    NumericDate {
      @Override
      public @Nullable String checkValue(@Nullable String value) {
        if (value == null)
          return "Invalid claim value: null";
        else if (value.isEmpty())
          return "Invalid claim value: empty";
        else
          try {
            long n = Long.parseLong(value);
            // Zero is rejected too, despite the message, so a NumericDate must be at least 1.
            if (n > 0)
              return null;
            else
              return "Invalid claim value: negative number";
          } catch (NumberFormatException ex) {
            return "Invalid claim value: not a number";
          }
      }
    },
    Boolean {
      @Override
      public @Nullable String checkValue(@Nullable String value) {
        if (value == null)
          return "Invalid claim value: null";
        else if (value.isEmpty())
          return "Invalid claim value: empty";
        else if(!"true".equals(value) && !"false".equals(value))
          return "Invalid claim value: not a boolean";
        return null;
      }
    },
    AnyString {
      @Override
      public @Nullable String checkValue(@Nullable String value) {
        if (value == null)
          return "Invalid claim value: null";
        else if (value.isEmpty())
          return "Invalid claim value: empty";
        else
          return null;
      }
    };

    /**
     * Returns null when the value is acceptable, otherwise a message describing why it is not.
     */
    public abstract @Nullable String checkValue(@Nullable String value);

  };

  public enum Registered {
    iss(Datatype.StringOrURI),
    sub(Datatype.StringOrURI),
    aud(Datatype.StringOrURI),
    exp(Datatype.NumericDate),
    nbf(Datatype.NumericDate),
    iat(Datatype.NumericDate),
    jti(Datatype.AnyString);

    private final Datatype datatype;

    Registered(Datatype datatype) {
      this.datatype = datatype;
    }

    public Datatype getDatatype() {
      return this.datatype;
    }
  }

  /**
   * The name of the claim.
   */
  private final String name;
  
  /**
   * The type of the claim.
   */
  private final Datatype datatype;

  /**
   * The value of the claim.
   * 
   * <p>Can only ever be Long, Boolean, String or a list of Strings.
   */
  private final Object value;

  /**
   * A new registered claim.
   *
   * @param claim A registered claim
   * @param value The value to set for that claim
   */
  public JWTClaim(Registered claim, String value) {
    Objects.requireNonNull(claim, "Registered claim is null");
    // Validation runs before coercion, so coerceValue can parse numbers and booleans without
    // failing.
    checkValue(value, claim.getDatatype());
    this.name = claim.name();
    this.datatype = claim.getDatatype();
    this.value = coerceValue(claim.getDatatype(), value);
  }

  /**
   * A new "NumericDate" claim.
   *
   * @param claim A registered claim
   * @param value The value to set for that claim
   */
  public JWTClaim(Registered claim, long value) {
    Objects.requireNonNull(claim, "Registered claim is null");
    this.name = claim.name();
    this.datatype = claim.getDatatype();
    this.value = Long.valueOf(value);
  }

  /**
   * A new public claim.
   *
   * @param name     The name of the claim
   * @param datatype The datatype of the claim
   * @param value    The value of the claim
   */
  public JWTClaim(String name, Datatype datatype, String value) {
    checkName(name);
    checkValue(value, datatype);
    this.name = name;
    this.datatype = datatype;
    this.value = coerceValue(datatype, value);
  }

  /**
   * A new public String claim.
   *
   * @param name     The name of the claim
   * @param value    The value of the claim
   */
  public JWTClaim(String name, String value) {
    checkName(name);
    checkValue(value, Datatype.AnyString);
    this.name = name;
    this.datatype = Datatype.AnyString;
    this.value = value;
  }

  /**
   * A new public numeric claim.
   *
   * @param name     The name of the claim
   * @param value    The value of the claim
   */
  public JWTClaim(String name, long value) {
    checkName(name);
    this.name = name;
    // A public numeric claim is typed NumericDate so that writeJSON writes it as a JSON number;
    // its sign is not checked.
    this.datatype = Datatype.NumericDate;
    this.value = Long.valueOf(value);
  }

  /**
   * A new public boolean claim.
   *
   * @param name     The name of the claim
   * @param value    The value of the claim
   */
  public JWTClaim(String name, boolean value) {
    checkName(name);
    this.name = name;
    this.datatype = Datatype.Boolean;
    this.value = Boolean.valueOf(value);
  }

  /**
   * A new public claim holding several values, written as a JSON array.
   *
   * @param name     The name of the claim
   * @param values   The values of the claim
   */
  public JWTClaim(String name, List<String> values) {
    checkName(name);
    this.name = name;
    this.datatype = Datatype.AnyString;
    this.value = List.copyOf(values);
  }

  /**
   * @return The name of that claim.
   */
  public final String name() {
    return this.name;
  }

  /**
   * @return The datatype of that claim.
   */
  public final Datatype datatype() {
    return this.datatype;
  }

  /**
   * @return The value of that claim.
   */
  public final String value() {
    // Longs and Booleans render as their decimal or "true"/"false" text, which is what matchValue
    // and asMap compare against.
    return this.value.toString();
  }

  /**
   * @return The values of a claim holding several, or an empty list.
   */
  public final List<?> values() {
    return this.value instanceof List<?> list ? list : List.of();
  }

  /**
   * @return The value of that claim.
   *
   * @throws IllegalStateException if the claim is not a long or otherwise cannot be coerced to one. 
   */
  public final long longValue() {
    if (this.value instanceof Long)
      return ((Long)this.value).longValue();
    throw new IllegalStateException(String.format("Cannot return long value: claim is '%s'", datatype().name()));
  }

  /**
   * @return The value of that claim.
   *
   * @throws IllegalStateException if the claim is not a boolean or otherwise cannot be coerced to one. 
   */
  public final boolean booleanValue() {
    if (this.value instanceof Boolean)
      return ((Boolean)this.value).booleanValue();
    throw new IllegalStateException(String.format("Cannot return boolean value: claim is '%s'", datatype().name()));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The datatype is excluded, so a String "5" and a Long 5 under the same name differ by value,
    // not by type.
    result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
    result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (this.getClass() != obj.getClass())
      return false;
    JWTClaim other = (JWTClaim) obj;
    if (this.name == null) {
      if (other.name != null)
        return false;
    } else if (!this.name.equals(other.name))
      return false;
    if (this.value == null) {
      if (other.value != null)
        return false;
    } else if (!this.value.equals(other.value))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "JWTClaim:"+this.name+"="+this.value;
  }

  /**
   * Returns a new JWTClaim for the given name and value.
   *
   * <p>If the name is one of the registered claims, the datatype will be set accordingly.
   * Otherwise it is set to "any string".
   *
   * @param name The name of the claim
   * @param value The value of the claim
   *
   * @throws NullPointerException If the name is null or its value does not match the datatype
   */
  public static JWTClaim newJWTClaim(String name, String value) {
    checkName(name);
    if (isRegisteredName(name)) {
      Registered claim = Registered.valueOf(name);
      // The result is discarded; the registered constructor looks up the datatype itself.
      claim.getDatatype();
      return new JWTClaim(claim, value);
    } else {
      Datatype datatype = Datatype.AnyString;
      return new JWTClaim(name, datatype, value);
    }
  }

  /**
   * @param name A claim's name
   *
   * @return Whether it is one of the registered claim.
   */
  public static boolean isRegisteredName(String name) {
    for (Registered n : Registered.values())
      if (n.name().equals(name))
        return true;
    return false;
  }

  /**
   * The datatype picks the JSON type; this relies on Boolean and NumericDate claims always holding
   * a Boolean or Long value.
   */
  void writeJSON(JsonGenerator json) {
    if (this.datatype == Datatype.Boolean)
      json.write(this.name, booleanValue());
    else if (this.datatype == Datatype.NumericDate)
      json.write(this.name, longValue());
    else if (this.value instanceof List<?> list) {
      json.writeStartArray(this.name);
      for (Object v : list) json.write(v.toString());
      json.writeEnd();
    } else
      json.write(this.name, this.value.toString());
  }

  private static void checkName(String name) {
    Objects.requireNonNull(name, "Claim is invalid: name is null");
    if (name.isEmpty()) throw new IllegalArgumentException("Claim is invalid: name is empty");
  }

  private static void checkValue(String value, Datatype datatype) {
    String message = datatype.checkValue(value);
    // Invalid values are reported as NullPointerException even when the value is not null, for
    // example "abc" for exp.
    if (message != null) throw new NullPointerException(message);
  }

  private static Object coerceValue(Datatype datatype, String value) {
    return switch (datatype) {
      // Boolean.valueOf accepts only what checkValue already let through, so it maps "true" to
      // TRUE and "false" to FALSE.
      case Boolean -> Boolean.valueOf(value);
      case NumericDate -> Long.valueOf(value);
      case StringOrURI, AnyString -> value;
    };
  }
}

package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Persistent;
import com.obvavik.db.Table;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One second factor of a member: a WebAuthn credential (type "webauthn") or a phone for SMS codes.
 */
public final class Authenticator extends Persistent {

  /** The table of authenticators. */
  public static final Table<Authenticator> TABLE = new Table<>("authenticator", () -> new Authenticator(null));

  private Authenticator(@Nullable Database db) {
    super(TABLE, db);
  }

  /** @return The member's ID, -1 if none. */
  public long getMemberId() {
    Long id = lng("member_id");
    // -1 stands for no member, since the column may be null.
    return id != null ? id : -1;
  }

  public String getPublicId() { return str("public_id"); }

  public String getName() { return str("name"); }

  public String getType() { return str("type"); }

  public Date getCreated() { return date("created"); }

  public @Nullable Date getLastUsed() { return date("last_used"); }

  /**
   * A null column counts as not verified.
   */
  public boolean isVerified() { return Boolean.TRUE.equals(bool("verified")); }

  public byte @Nullable [] getCredentialId() { return bytes("credential_id"); }

  public void setCredentialId(byte @Nullable [] id) { set("credential_id", id); }

  public byte @Nullable [] getPublicKey() { return bytes("public_key"); }

  /** @return The signature counter, 0 if none. */
  public long getSignCount() {
    Long n = lng("sign_count");
    return n != null ? n : 0;
  }

  /** @return The parameter ("transports", "hints", "attachment", …), or null. */
  public @Nullable String getParameter(String name) {
    return getParametersAsMap().get(name);
  }

  /** Sets a parameter, written with the others. */
  public void putParameter(String name, String value) {
    // The map is a new copy, so nothing changes on the row until set is called below.
    Map<String, String> params = getParametersAsMap();
    params.put(name, value);
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (s.length() > 0) s.append('&');
      // Keys and values are URL-encoded, so '&' or '=' inside them cannot split pairs. For
      // example, "usb,nfc" is stored as "usb%2Cnfc".
      s.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
    }
    set("parameters", s.toString());
  }

  /** @return A new map of the parameters, in the order they were set. */
  public Map<String, String> getParametersAsMap() {
    Map<String, String> params = new LinkedHashMap<>();
    String s = str("parameters");
    // A null or empty column gives an empty map.
    if (s == null || s.isEmpty()) return params;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      // Pairs with no '=' or an empty key are skipped, and a repeated key keeps its last value.
      if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return params;
  }

  @Override
  public String toString() {
    return "Authenticator#" + getId() + "[" + getType() + ", " + getPublicId() + "]";
  }
}

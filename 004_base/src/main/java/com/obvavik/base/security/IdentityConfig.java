package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Which external identity providers are trusted and which login methods each email domain may use.
 *
 * <p>Read from the global settings:
 * <ul>
 *   <li>{@code identityProviders}: comma-separated provider names;</li>
 *   <li>{@code identityProvider.<name>.issuer} and {@code identityProvider.<name>.audience}
 *       (comma-separated client IDs) for each provider;</li>
 *   <li>{@code identityDomain.<email domain>}: comma-separated methods, {@code password} and/or
 *       provider names; {@code identityDomainDefault} (default {@code password}) for other domains;</li>
 *   <li>{@code identityPortalHref} and {@code identityPortalTitle}: the sign-in portal link.</li>
 * </ul>
 */
public final class IdentityConfig {

  private static final String PASSWORD = "password";

  private record Provider(String issuer, Set<String> audience) {}

  private final Map<String, Provider> providers = new HashMap<>();

  private final @Nullable String portalHref;

  private final @Nullable String portalTitle;

  /**
   * The settings are read once, here; later changes to them need a new instance.
   */
  IdentityConfig() {
    for (String name : list(GlobalSettings.getString("identityProviders", ""))) {
      String issuer = GlobalSettings.getString("identityProvider." + name + ".issuer", "");
      // A provider without an issuer is skipped, so naming it in a domain rule grants nothing.
      if (!issuer.isEmpty()) {
        this.providers.put(name, new Provider(issuer, list(GlobalSettings.getString("identityProvider." + name + ".audience", ""))));
      }
    }
    this.portalHref = GlobalSettings.get("identityPortalHref");
    this.portalTitle = GlobalSettings.get("identityPortalTitle");
  }

  /**
   * @param issuer   the issuer of a token
   * @param audience the audience of the token
   * @return the audience values accepted for a configured provider with this issuer, empty if none
   */
  public Set<String> filterExternalProviders(@Nullable String issuer, @Nullable Set<String> audience) {
    Set<String> accepted = new HashSet<>();
    if (issuer == null || audience == null) return accepted;
    for (Provider provider : this.providers.values()) {
      // Issuers must match exactly, including case. Providers that share an issuer each add their
      // accepted audiences.
      if (provider.issuer().equals(issuer)) {
        for (String aud : audience) {
          if (provider.audience().contains(aud)) accepted.add(aud);
        }
      }
    }
    return accepted;
  }

  /**
   * @return whether members with this email can log in with an ID token from some provider
   */
  public boolean allowsIDTokenForEmail(@Nullable String email) {
    for (String method : methods(email)) {
      // Only configured provider names count; "password" and unknown names don't.
      if (this.providers.containsKey(method)) return true;
    }
    return false;
  }

  /**
   * @param email a username or email; a value without domain follows the default rule
   * @return whether members with this email can log in with a password
   */
  public boolean allowsPasswordForEmail(@Nullable String email) {
    return methods(email).contains(PASSWORD);
  }

  /**
   * @return whether the email domain may use the provider with this issuer and one of these audiences
   */
  public boolean allowsProviderForEmail(@Nullable String email, @Nullable String issuer, Set<String> audience) {
    for (String method : methods(email)) {
      Provider provider = this.providers.get(method);
      // A null issuer never matches, because every stored issuer is non-empty.
      if (provider != null && provider.issuer().equals(issuer)
          && audience.stream().anyMatch(provider.audience()::contains)) return true;
    }
    return false;
  }

  public @Nullable String getPortalHref() {
    return this.portalHref;
  }

  public @Nullable String getPortalTitle() {
    return this.portalTitle;
  }

  private static Set<String> methods(@Nullable String email) {
    int at = email != null ? email.lastIndexOf('@') : -1;
    // The domain is lower-cased with Locale.ROOT, so setting keys must use lower-case domains.
    String rule = at > 0 ? GlobalSettings.get("identityDomain." + email.substring(at + 1).toLowerCase(Locale.ROOT)) : null;
    // A domain rule replaces the default methods; it does not add to them.
    return list(rule != null ? rule : GlobalSettings.getString("identityDomainDefault", PASSWORD));
  }

  private static Set<String> list(String value) {
    Set<String> values = new HashSet<>();
    // " password , google ,," gives {"password", "google"}; blank entries are dropped.
    for (String v : value.split(",")) {
      if (!v.isBlank()) values.add(v.trim());
    }
    return values;
  }

}

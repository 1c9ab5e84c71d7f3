package com.obvavik.base.organization;

import com.obvavik.common.properties.GlobalSettings;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Global security settings: how long each kind of emailed or persistent token stays valid.
 *
 * <p>Each expiry is read from the setting {@code <type>TokenExpiration} (e.g.
 * {@code resetPasswordTokenExpiration}) as an ISO-8601 duration such as {@code PT1H} or {@code P7D}.
 */
public final class SecurityConfig {

  /**
   * The kinds of token.
   */
  public enum TokenType {
    ACTIVATE_MEMBER(Duration.ofDays(7)),
    RESET_PASSWORD(Duration.ofHours(1)),
    CHANGE_EMAIL(Duration.ofDays(1)),
    REMEMBER_ME(Duration.ofDays(30));

    private final Duration defaultExpiration;

    TokenType(Duration defaultExpiration) {
      this.defaultExpiration = defaultExpiration;
    }

    /**
     * @return the lower-case name with dashes, as in "reset-password"
     */
    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
  }

  private final Map<TokenType, Duration> expirations = new EnumMap<>(TokenType.class);

  SecurityConfig() {
    for (TokenType type : TokenType.values()) {
      StringBuilder key = new StringBuilder();
      for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
        key.append(key.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
      }
      key.append("TokenExpiration");
      Duration expiration = type.defaultExpiration;
      String value = GlobalSettings.get(key.toString());
      if (value != null && !value.isBlank()) {
        try {
          expiration = Duration.parse(value.trim());
        } catch (DateTimeParseException ex) {
          LoggerFactory.getLogger(SecurityConfig.class).warn("Invalid duration for {}: {}", key, value);
        }
      }
      this.expirations.put(type, expiration);
    }
  }

  /**
   * @return the expiry of every kind of token
   */
  public Map<TokenType, Duration> getTokenExpirations() {
    return Collections.unmodifiableMap(this.expirations);
  }

  /**
   * @return how long a token of this kind stays valid
   */
  public Duration getTokenExpiration(TokenType type) {
    return this.expirations.get(type);
  }

}

package com.obvavik.base.web;

import com.blueconic.browscap.Capabilities;
import com.blueconic.browscap.ParseException;
import com.blueconic.browscap.UserAgentParser;
import com.blueconic.browscap.UserAgentService;
import com.obvavik.common.util.InMemoryLRUCache;

import java.io.IOException;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Represents a user agent.
 *
 */
public final class UserAgent implements Serializable {

  /**
   * Keep a list of the ten most recently used user agents.
   */
  private static final InMemoryLRUCache<String, UserAgent> cache = new InMemoryLRUCache<>(10);

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 20250106L;

  /**
   * The user agent parser, loaded lazily.
   */
  private static @Nullable UserAgentParser parser = null;

  /**
   * The raw string
   */
  private final String raw;

  /**
   * The parsed capabilities (not serialized)
   */
  private final transient Capabilities capabilities;

  /**
   *
   * @param raw          The raw string
   * @param capabilities The capabilities
   */
  private UserAgent(String raw, Capabilities capabilities) {
    this.raw  = raw;
    this.capabilities = capabilities;
  }

  /**
   * Restores the parsed capabilities after deserialization.
   *
   * @return The parsed user agent for the raw string
   */
  private Object readResolve() {
    return fromString(this.raw);
  }

// Getters --------------------------------------------------------------------

  public String getRaw()                            { return raw; }

  public String getBrowser()                        { return this.capabilities.getBrowser(); }

  public String getBrowserType()                    { return this.capabilities.getBrowserType(); }

  public String getBrowserMajorVersion()            { return this.capabilities.getBrowserMajorVersion(); }

  public String getDeviceType()                     { return this.capabilities.getDeviceType(); }

  public String getPlatform()                       { return this.capabilities.getPlatform(); }

  public String getPlatformVersion()                { return this.capabilities.getPlatformVersion(); }

// Utilities ------------------------------------------------------------------
  
  /**
   * Returns the parsed user agent and store it in a cache.
   *
   * @param userAgent The raw user agent
   *
   * @return The parsed user agent
   */
  public static UserAgent fromString(String userAgent) {
    // Cache hits return a shared instance, so UserAgent must stay immutable.
    UserAgent ua = cache.get(userAgent);
    if (ua == null) {
      ua = parse(userAgent);
      // Two threads missing at once may both parse; the later put simply replaces an equal result.
      cache.put(userAgent, ua);
    }
    return ua;
  }

  /**
   * Parse the user agent from a string.
   * 
   * @param userAgent The String of the user agent
   * 
   * @return A UserAgent instance
   */
  public static UserAgent parse(String userAgent) {
    Capabilities capabilities = getParser().parse(userAgent);
    return new UserAgent(userAgent, capabilities);
  }

  /**
   * lazy load the parser
   * @return The user agent parser
   */
  private static UserAgentParser getParser() {
    // Read once into a local so the null check and the return use the same reference.
    UserAgentParser p = UserAgent.parser;
    if (p == null) {
      try {
        // Loading is slow and is not synchronized, so concurrent first calls may each load a
        // parser; the last one assigned is kept.
        p = new UserAgentService().loadParser();
        UserAgent.parser = p;
      } catch (IOException | ParseException ex) {
        // Wrapped as unchecked so callers of parse and fromString need not handle loading
        // failures.
        throw new IllegalStateException(ex);
      }
    }
    return p;
  }

}

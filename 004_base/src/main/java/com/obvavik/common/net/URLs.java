package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

import org.jspecify.annotations.Nullable;

/**
 * Helpers to build URLs.
 */
public final class URLs {

  private URLs() {}

  /**
   * @return {@code scheme://host[:port]path}, leaving out the port when it is -1 or the
   *         scheme's default; a null host is left empty
   */
  public static String asString(String scheme, @Nullable String host, int port, String path) {
    StringBuilder url = new StringBuilder(scheme).append("://");
    if (host != null) url.append(host);
    if (port != -1 && !isDefaultPort(scheme, port)) url.append(':').append(port);
    return url.append(path).toString();
  }

  /** @return whether the port is the default port of the scheme */
  public static boolean isDefaultPort(String scheme, int port) {
    return Rules.getDefaultPort(scheme) == port;
  }
}

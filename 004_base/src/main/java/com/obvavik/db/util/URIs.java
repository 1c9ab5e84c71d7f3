package com.obvavik.db.util;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.util.regex.Pattern;

/**
 * URI helpers: whether a URI is external, and its full form.
 */
public final class URIs {

  private URIs() {
  }

  /**
   * @return Whether the URI is external: its stored flag, or else whether its host is external or
   *         its path is outside the site prefix or one of the product's own pages.
   */
  public static boolean isExternal(URI uri) {
    Boolean external = uri.getExternal();
    // The stored flag wins over the host and path checks.
    if (external != null) return external;
    Host host = uri.getHost();
    String path = uri.getPath() != null ? uri.getPath() : "";
    // A URI without a host counts as external. The product's own pages count as external even
    // under the site prefix.
    return host == null || host.isExternal() || !path.startsWith(GlobalSettings.getSitePrefix())
        || matchesPSSourcePath(path);
  }

  /** @return Whether the path is one of the product's own pages (site prefix then ui, uri, docid or service). */
  public static boolean matchesPSSourcePath(String path) {
    // The prefix is quoted so it matches literally, and it is read again on each call. With "/ps",
    // "/ps/ui/x" matches but "/ps/uix" does not.
    return Pattern.compile("^" + Pattern.quote(GlobalSettings.getSitePrefix()) + "/(ui|uri|docid|service)/")
        .matcher(path).find();
  }

  /** @return Whether the URI points at one of the product's own pages on an internal host. */
  public static boolean isURLPSSource(URI uri) {
    Host host = uri.getHost();
    return host != null && !host.isExternal() && uri.getPath() != null && matchesPSSourcePath(uri.getPath());
  }

  /** @return The full URL: scheme://host[:port]path, without a default port. */
  public static String getURIString(URI uri) {
    StringBuilder url = new StringBuilder().append(uri.getScheme()).append("://");
    // Without a host the result is the scheme and "://" followed directly by the path.
    if (uri.getHost() != null) url.append(uri.getHost().getName());
    Integer port = uri.getPort();
    if (port != null && port > 0 && !isDefaultPort(uri.getScheme(), port)) url.append(':').append(port);
    if (uri.getPath() != null) url.append(uri.getPath());
    return url.toString();
  }

  /** @return The path of an external URI as shown to users: decoded. */
  public static String getURIPathForOutput(URI uri) {
    return uri.getDecodedPath();
  }

  private static boolean isDefaultPort(String scheme, int port) {
    // Schemes are compared without regard to case.
    return "http".equalsIgnoreCase(scheme) && port == 80 || "https".equalsIgnoreCase(scheme) && port == 443;
  }
}

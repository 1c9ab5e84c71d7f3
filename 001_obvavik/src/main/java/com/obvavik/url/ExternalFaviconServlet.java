package com.obvavik.url;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.common.util.Images;
import com.obvavik.display.CustomImage;
import com.obvavik.display.WebImage;

import java.io.IOException;
import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the favicon of an external site, from a persistent cache or fetched from
 * {@code <scheme>://<host>[:<port>]/favicon.ico}.
 *
 * <p>Parameter {@code url}: an http or https URL on the site. Answers 400 for a missing or invalid
 * URL and 404 when the site has no favicon. A {@code Cache-Control: no-cache} request header skips
 * the cache.
 */
public final class ExternalFaviconServlet extends HttpServlet {

  private static final long serialVersionUID = 20251201L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalFaviconServlet.class);

  /** The largest favicon kept, in bytes. */
  private static final int MAX_SIZE = 1_000_000;

  /** The most redirects followed, as many as the HTTP client follows by default. */
  private static final int MAX_REDIRECTS = 5;

  /**
   * The cache specification for the persistent cache: favicons by site, kept for 7 days.
   */
  public static final CacheSpec<String, Favicon> CACHE_SPEC = CacheSpec.of("external-favicons", String.class,
      Favicon.class, 1000L, 64L).withExpiryPolicy(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofDays(7)));

  /**
   * Redirects are followed by hand, so isPublic checks every host before a request is sent to it.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NEVER)
      .build();

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The cache key is the site, so every URL on a site shares one favicon.
    String site = toSite(req.getParameter("url"));
    if (site == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "An http or https 'url' parameter is required");
      return;
    }
    // Only the exact header value "no-cache" bypasses the cache, for example "no-cache, no-store"
    // does not, and a fresh fetch still replaces the cached entry.
    Favicon favicon = "no-cache".equals(req.getHeader("Cache-Control")) ? null : getQuietly(site);
    if (favicon == null) {
      WebImage image = fetch(site);
      if (image == null) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "No favicon for " + site);
        return;
      }
      favicon = new Favicon(System.currentTimeMillis(), image);
      // A failed write is only logged; the favicon that was fetched is still returned.
      try {
        PersistentCache.getInstance(CACHE_SPEC).put(site, favicon);
      } catch (RuntimeException ex) {
        LOGGER.warn("Unable to cache the favicon of {}", site, ex);
      }
    }
    res.setStatus(HttpServletResponse.SC_OK);
    favicon.image().write(req, res);
  }

  /**
   * @return the site of the URL ("scheme://host[:port]"), or null if it is not an http(s) URL
   */
  private static @Nullable String toSite(@Nullable String url) {
    if (url == null || url.isBlank()) return null;
    try {
      URI uri = new URI(url.trim());
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      if (!("http".equals(scheme) || "https".equals(scheme)) || uri.getHost() == null) return null;
      return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    } catch (URISyntaxException ex) {
      return null;
    }
  }

  private static @Nullable WebImage fetch(String site) {
    try {
      URI uri = URI.create(site + "/favicon.ico");
      HttpResponse<byte[]> response = null;
      // At most MAX_REDIRECTS redirects are followed, which means at most 6 requests.
      for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
        // The check runs before every request, the first one and each redirect alike.
        if (!isPublic(uri)) return null;
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(10)).GET().build();
        response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
        int status = response.statusCode();
        String location = response.headers().firstValue("Location").orElse(null);
        // The loop stops at the first response that is not a redirect, or at a redirect without a
        // Location.
        if (location == null || !(status == HttpServletResponse.SC_MOVED_PERMANENTLY || status == HttpServletResponse.SC_FOUND
            || status == HttpServletResponse.SC_SEE_OTHER || status == HttpServletResponse.SC_TEMPORARY_REDIRECT
            || status == 308)) break;
        // A relative Location is resolved against the URI that was just requested.
        URI next = uri.resolve(location);
        // An https to http redirect is not followed; the redirect response is then not a 200, so
        // no favicon is returned.
        if ("https".equalsIgnoreCase(uri.getScheme()) && "http".equalsIgnoreCase(next.getScheme())) break;
        uri = next;
      }
      // This is the last response; once the redirects are used up it is still a redirect, and the
      // result is null.
      byte[] data = response.body();
      // Bodies that are empty or larger than 1,000,000 bytes are rejected.
      if (response.statusCode() != HttpServletResponse.SC_OK || data.length == 0 || data.length > MAX_SIZE) return null;
      String type = mediaType(data, response.headers().firstValue("Content-Type").orElse(""));
      if (type == null) return null;
      // The time is truncated to whole seconds, so 1700000000123 becomes 1700000000000.
      return new CustomImage(data, type, System.currentTimeMillis() / 1000 * 1000);
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.info("Unable to fetch the favicon of {}: {}", site, ex.getMessage());
      return null;
    } catch (InterruptedException ex) {
      // The interrupt flag is restored so that the caller can still see it.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * @return true if the URI is http(s) and its host resolves only to public addresses
   */
  private static boolean isPublic(URI uri) throws IOException {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!("http".equals(scheme) || "https".equals(scheme)) || uri.getHost() == null) return false;
    // Every address of the host must be public; a host that cannot be resolved throws, which is
    // logged and gives null.
    for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
      if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
          || address.isSiteLocalAddress() || address.isMulticastAddress()
          || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return the media type of the image, from its bytes or else from the header; null if not an image
   */
  private static @Nullable String mediaType(byte[] data, String header) {
    String type = Images.guessImageMimeType(data);
    if (type != null) return type;
    // The ICO header 00 00 01 00 is recognised when the guesser finds no type.
    if (data.length > 4 && data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0) return "image/x-icon";
    String declared = header.split(";")[0].trim().toLowerCase(Locale.ROOT);
    // Parameters are dropped, so "image/png; q=1" becomes "image/png"; SVG and types that are not
    // images are refused.
    return declared.startsWith("image/") && !declared.contains("svg") ? declared : null;
  }

  /**
   * A failed read is treated as a miss, so the favicon is fetched again.
   */
  private static @Nullable Favicon getQuietly(String site) {
    try {
      return PersistentCache.getInstance(CACHE_SPEC).get(site);
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to read the favicon of {} from the cache", site, ex);
      return null;
    }
  }

  /**
   * A favicon as cached.
   *
   * @param cachedAt when it was cached (epoch milliseconds)
   * @param image    the image
   */
  public record Favicon(long cachedAt, WebImage image) implements CacheElement, Serializable {}

}

package com.obvavik.base.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.Serial;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An utility class to manage CORS.
 *
 */
public final class CORS {

  private static final Logger LOGGER = LoggerFactory.getLogger(CORS.class);

  /**
   * Caps each single lifetime of a cached rejection, so a rejected origin is rechecked soon unless
   * it keeps being read.
   */
  private static final long ONE_MINUTE_NANOS = TimeUnit.MINUTES.toNanos(1);
  /**
   * Total time a rejection may stay cached, counted from when it was loaded, however often it is
   * read.
   */
  private static final long ONE_DAY_NANOS = TimeUnit.DAYS.toNanos(1);

  /**
   * Keyed by the normalized origin, so spellings that differ only in a default port share one
   * entry.
   */
  private static final Cache<Origin, CachedDecision> CACHE_ORIGINS =
      Caffeine.newBuilder()
          .maximumSize(1_000)
          .expireAfter(new OriginExpiryPolicy())
          .build();

  private CORS() {
  }

  /**
   * Checks if a given origin is acceptable.
   *
   * @param origin The origin to check
   * @param database The database
   *
   * @return <code>true</code> if the origin is acceptable, <code>false</code> otherwise.
   */
  public static boolean isAcceptableOrigin(String origin, Database database) throws DatabaseException {
    Origin key = toOrigin(origin);
    if (key == Origin.INVALID) {
      LOGGER.debug("Checking CORS Origin `{}` => false", key);
      return false;
    }
    try {
      // The loader runs only on a miss or after expiry; database failures come out of it wrapped
      // in the unchecked OriginLookupException.
      boolean isAcceptable = CACHE_ORIGINS.get(key, candidate -> loadDecision(candidate, database)).acceptable();
      LOGGER.debug("Checking CORS Origin `{}` => {}", key, isAcceptable);
      return isAcceptable;
    } catch (OriginLookupException ex) {
      Throwable cause = ex.getCause();
      // Unwraps the loader's exception so callers see the QueryFailedException declared through
      // DatabaseException.
      if (cause instanceof QueryFailedException queryFailed) {
        throw queryFailed;
      }
      throw ex;
    }
  }

  private static CachedDecision loadDecision(Origin origin, Database database) throws OriginLookupException {
    // Not found in the cache (or has expired), check in the database
    LOGGER.debug("Looking up client origin `{}` in database", origin);
    try {
      List<Client> clients = OAuthQuery.listClientsByClientURIStartsWith(database, origin.toString());
      for (Client client : clients) {
        if (origin.equals(toOrigin(client.getClientURI()))) {
          return CachedDecision.accepted();
        }
      }
      return CachedDecision.rejected();
    } catch (QueryFailedException ex) {
      throw new OriginLookupException(ex);
    }
  }

  /**
   * Add an origin to the cache.
   *
   * @param origin The origin to check
   */
  public static void addOrigin(@Nullable String origin) {
    // Stores an accepted decision, which the expiry policy keeps without a time limit and which
    // replaces any cached rejection.
    Origin key = toOrigin(origin);
    if (key != Origin.INVALID) {
      CACHE_ORIGINS.put(key, CachedDecision.accepted());
    }
  }

  /**
   * Removes an origin from the cache.
   *
   * @param origin The origin to check
   */
  public static void removeOrigin(@Nullable String origin) {
    // Dropping the entry forces the next check to reload the decision from the database.
    Origin key = toOrigin(origin);
    if (key != Origin.INVALID) {
      CACHE_ORIGINS.invalidate(key);
    }
  }

  private static Origin toOrigin(@Nullable String origin) {
    if (origin == null || !origin.startsWith("http")) {
      return Origin.INVALID;
    }
    try {
      URI uri = new URI(origin);
      // Any scheme other than "https" is treated as plain http for default-port handling.
      return Origin.origin("https".equals(uri.getScheme()), uri.getHost(), uri.getPort());
    } catch (URISyntaxException ex) {
      return Origin.INVALID;
    }
  }

  private record Origin(String url) implements Serializable {

    @Serial
    private static final long serialVersionUID = 20260310L;

    /** The url when the origin is invalid */
    private static final Origin INVALID = new Origin("//invalid");

    /**
     * @return The url of the origin.
     */
    @Override
    public String toString() {
      // This string is both the database prefix for the client lookup and the logged value.
      return url;
    }

    private static Origin origin(boolean ssl, String host, int port) {
      boolean defaultPort = port == -1 || (ssl && port == 443) || (!ssl && port == 80);
      if (defaultPort) {
        return new Origin((ssl ? "https://" : "http://") + host);
      }
      return new Origin((ssl ? "https://" : "http://") + host + ":" + port);
    }
  }

  /**
   * Carries an absolute deadline in System.nanoTime units so the expiry policy can cap how long a
   * rejection survives.
   */
  private record CachedDecision(boolean acceptable, long expiresAtNanos) implements Serializable {

    @Serial
    private static final long serialVersionUID = 20260310L;

    static CachedDecision accepted() {
      return new CachedDecision(true, Long.MAX_VALUE);
    }

    static CachedDecision rejected() {
      // The deadline is fixed once, a day after the rejection is loaded, so later reads cannot
      // push it further.
      return new CachedDecision(false, System.nanoTime() + ONE_DAY_NANOS);
    }

    long remainingTtlNanos(long currentNanos) {
      // Clamped at zero so a passed deadline yields a zero duration, which expires the entry.
      return Math.max(0L, expiresAtNanos - currentNanos);
    }
  }

  /**
   * Unchecked so it can escape the cache loader lambda, which cannot throw checked exceptions.
   */
  private static final class OriginLookupException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 20260310L;

    private OriginLookupException(QueryFailedException cause) {
      super(cause);
    }
  }

  private static final class OriginExpiryPolicy implements Expiry<Origin, CachedDecision> {

    @Override
    public long expireAfterCreate(Origin key, CachedDecision value, long currentTime) {
      // A fresh rejection gets min(60 s, about 1 day) = 60 s; accepted decisions never expire by
      // time.
      return value.acceptable() ? Long.MAX_VALUE : Math.min(ONE_MINUTE_NANOS, value.remainingTtlNanos(currentTime));
    }

    @Override
    public long expireAfterUpdate(Origin key, CachedDecision value, long currentTime, long currentDuration) {
      // An update, such as addOrigin overwriting a rejection, is timed as if the entry were new.
      return expireAfterCreate(key, value, currentTime);
    }

    @Override
    public long expireAfterRead(Origin key, CachedDecision value, long currentTime, long currentDuration) {
      // Each read of a rejection extends it by up to a minute but never past its day deadline:
      // with 30 s left, the new duration is min(60 s, 30 s) = 30 s.
      return value.acceptable() ? Long.MAX_VALUE : Math.min(ONE_MINUTE_NANOS, value.remainingTtlNanos(currentTime));
    }
  }

}

/*
 * Serves a member's profile picture from a persistent cache keyed by member id. On a miss it loads
 * the member's public-picture XLink content, with generated default pictures as the fallback.
 * doGet answers cache hits itself and hands misses to writePictureForMember, which queries the
 * database, caches the result and writes it; clearCache lets other code evict an entry. A
 * Server-Timing header reports whether the cache was hit and how long the lookup took.
 */
package com.obvavik.member;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.util.Images;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.display.CustomImage;
import com.obvavik.display.DefaultProfilePicture;
import com.obvavik.display.WebImage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the profile picture of a member, using a persistent cache.
 */
public final class ProfilePictureServlet extends HttpServlet {

  private final static Logger LOGGER = LoggerFactory.getLogger(ProfilePictureServlet.class);

  private static final long serialVersionUID = 20251111L;

  private static final String SERVER_TIMING_HEADER = "Server-Timing";

  /**
   * The cache specification for the persistent cache
   */
  public static final CacheSpec<Long, ProfilePicture> CACHE_SPEC = CacheSpec.of("profile-pictures", Long.class,
      ProfilePicture.class, 1000L, 128L);

  @Override
  public String getServletInfo() {
    return "Handles member profile picture.";
  }

  /**
   * Evicts one member's picture so the next request reloads it. Cache failures are logged and
   * never thrown.
   */
  public static void clearCache(Long memberId) {
    try {
      PersistentCache<Long, ProfilePicture> cache = PersistentCache.getInstance(CACHE_SPEC);
      cache.remove(memberId);
    } catch (Exception ex) {
      LOGGER.error("Unable to clear cache for member {}", memberId, ex);
    }
  }

 @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {

    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    // A missing member_id defaults to -1, which selects the name-based default picture below.
    Long memberId = wr.getLongParameter(StandardParameters.member_id.getName(), false, -1L);
    assert memberId != null : "Should be assigned because of default value";

    try {
      if (memberId == -1L) {
        // No member: default picture based on the name
        String name = wr.getParameter(StandardParameters.name.getName());
        WebImage image = DefaultProfilePicture.forName(name);
        res.setStatus(HttpServletResponse.SC_OK);
        image.write(res);
        return;
      }

      long start = System.currentTimeMillis();
      ProfilePicture imageElement = getQuietly(memberId);
      // A Cache-Control header of exactly no-cache bypasses the cached copy, and the reload then
      // replaces the entry. The timing value is the elapsed milliseconds, for example
      // cache;desc=hit;dur=2.
      if (imageElement != null && !"no-cache".equals(req.getHeader("Cache-Control"))) {
        res.setHeader(SERVER_TIMING_HEADER, "cache;desc=hit;dur=" + (System.currentTimeMillis() - start));
        imageElement.image.write(req, res);
        return;
      }

      writePictureForMember(req, res, wr, memberId, start);
    } catch (IOException ex) {
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to write image");
    }
  }

  /**
   * Handles a cache miss. An unknown member gets a default picture built from the id, and nothing
   * is cached. A known member gets its stored image, or a default built from the member, and
   * either one is cached with the current time.
   */
  private void writePictureForMember(HttpServletRequest req, HttpServletResponse res, WebRequest wr, Long memberId, long start)
      throws IOException {

    // The database is closed by try-with-resources; if none is available, nothing is written.
    try (Database db = wr.getDatabase()) {
      if (db == null)
        return;

      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) {
        WebImage image = DefaultProfilePicture.forMemberId(memberId);
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader(SERVER_TIMING_HEADER, "cache;desc=miss,db;dur=" + (System.currentTimeMillis() - start));
        image.write(res);
        return;
      }

      WebImage image = fetchImage(member, db);
      if (image == null) {
        image = DefaultProfilePicture.forMember(member);
      }

      // The default picture is cached too, so later requests skip the database until clearCache
      // removes the entry.
      PersistentCache<Long, ProfilePicture> cache = PersistentCache.getInstance(CACHE_SPEC);
      cache.put(member.getId(), new ProfilePicture(System.currentTimeMillis(), image));

      res.setStatus(HttpServletResponse.SC_OK);
      res.setHeader(SERVER_TIMING_HEADER, "cache;desc=miss,db;dur=" + (System.currentTimeMillis() - start));
      image.write(req, res);

    } catch (DatabaseException ex) {
      // A database failure yields a 502 status with a placeholder image rather than an error page,
      // and nothing is cached.
      LOGGER.error("Unable to query DB for data member XLink", ex);
      WebImage image = DefaultProfilePicture.forName("E");
      res.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
      image.write(res);
    }
  }

  /**
   * Returns the first content of the member's first public-picture XLink as an image. It returns
   * null when there is no link or content, when the bytes are null, or when no media type can be
   * found.
   */
  private @Nullable CustomImage fetchImage(Member member, Database db)
      throws QueryFailedException, DeleteFailedException {

    List<XLink> memberDataList = DatabaseQuery.getXLinkMemberDataByTypeList(db, member.getId(), "public-picture");
    XLink memberData = !memberDataList.isEmpty() ? memberDataList.getFirst() : null;
    // Links beyond the first are deleted along with their contents, leaving one public-picture
    // link per member.
    if (memberDataList.size() > 1) {
      // Clean up all secondary entries
      for (int i = 1; i < memberDataList.size(); i++) {
        XLink xl = memberDataList.get(i);
        for (Content c : xl.getContentsCol()) {
          c.delete(db);
        }
        xl.delete(db);
      }
    }
    if (memberData == null)
      return null;
    Collection<Content> contents = memberData.getContentsCol();
    if (contents.isEmpty())
      return null;
    Content content = contents.iterator().next();
    String mediatype = content.getType();
    byte[] data = content.getBinaryData();
    if (data != null) {
      // A missing stored type is guessed from the image bytes. If that also fails, null is
      // returned and the caller uses a default picture.
      if (mediatype == null) {
        mediatype = Images.guessImageMimeType(data);
      }
      if (mediatype == null) {
        LOGGER.warn("Unable to determine media type for profile picture of member {}", member.getId());
        return null;
      }
      long lastModified = lastModified(memberData);
      return new CustomImage(data, mediatype, lastModified);
    }
    return null;
  }

  /**
   * Uses the modified date, or the creation date when that is unset, truncated to whole seconds;
   * for example, 1234567 ms becomes 1234000.
   */
  private static long lastModified(XLink memberData) {
    Date date = memberData.getModifiedDate();
    if (date == null) {
      date = memberData.getDate();
    }
    return (date.getTime() / 1000) * 1000;
  }

  /**
   * Treats any cache failure as a miss, logging a warning and returning null.
   */
  private static @Nullable ProfilePicture getQuietly(Long memberId) {
    try {
      PersistentCache<Long, ProfilePicture> cache = PersistentCache.getInstance(CACHE_SPEC);
      return cache.get(memberId);
    } catch (Exception ex) {
      LOGGER.warn("Unable to retrieve image from cache for member {}", memberId, ex);
      return null;
    }
  }

  /**
   * Cache entry that pairs the image with the time it was cached, in epoch milliseconds.
   */
  public record ProfilePicture(long cachedAt, WebImage image) implements CacheElement, Serializable {}
}

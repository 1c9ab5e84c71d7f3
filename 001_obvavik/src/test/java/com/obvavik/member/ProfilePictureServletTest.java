/*
 * Requests profile pictures from ProfilePictureServlet over HTTP and checks the content type,
 * body, ETag and the cache result in the Server-Timing header. A member with no picture gets an
 * SVG with initials; a picture written straight into the database stays hidden while an older
 * answer is cached, until the request sends Cache-Control: no-cache or
 * ProfilePictureServlet.clearCache is called. png makes a distinct small image on each call, and
 * addPicture stores it as a public-picture xlink with a content row.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.testing.TestWebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The profile pictures of members, through the running program.
 */
class ProfilePictureServletTest {

  private static final String PATH = "/servlet/com.obvavik.member.ProfilePictureServlet";

  @Test
  void servesThePictureFromTheCacheUntilAskedNotTo() throws Exception {
    long id = TestWebApp.member("pic-user", "secret-pic-1");
    // With no picture stored, the answer is an SVG whose initials come from the username, and the
    // first request misses the cache.
    HttpResponse<byte[]> first = get("?member-id=" + id);
    assertEquals(200, first.statusCode());
    assertEquals("image/svg+xml", first.headers().firstValue("Content-Type").orElse(""));
    assertTrue(new String(first.body(), StandardCharsets.UTF_8).contains(">PU</text>"));
    assertTrue(timing(first).startsWith("cache;desc=miss"), timing(first));
    String etag = first.headers().firstValue("ETag").orElseThrow();
    // Repeating the request with the returned ETag in If-None-Match gets 304 with no body.
    assertEquals(304, get("?member-id=" + id, "If-None-Match", etag).statusCode());

    byte[] png = png();
    // Writing to the database does not clear the servlet's cache, so the next plain request still
    // gets the cached SVG.
    addPicture(id, png);
    HttpResponse<byte[]> cached = get("?member-id=" + id);
    assertTrue(timing(cached).startsWith("cache;desc=hit"), timing(cached));
    assertEquals("image/svg+xml", cached.headers().firstValue("Content-Type").orElse(""));
    // no-cache makes the servlet read the member again and return the stored PNG bytes unchanged.
    HttpResponse<byte[]> fresh = get("?member-id=" + id, "Cache-Control", "no-cache");
    assertEquals("image/png", fresh.headers().firstValue("Content-Type").orElse(""));
    assertArrayEquals(png, fresh.body());

    // A new picture shows once the cache of the member is cleared
    byte[] other = png();
    addPicture(id, other);
    ProfilePictureServlet.clearCache(id);
    assertArrayEquals(other, get("?member-id=" + id).body());
    try (Database db = Database.open()) {
      assertEquals(1, db.count("SELECT COUNT(*) FROM xlink WHERE member_id = ? AND type = 'public-picture'", id));
    }
  }

  @Test
  void drawsInitialsForNamesAndUnknownMembersWithoutCachingThem() throws Exception {
    // A name with no member id gets initials from its words, "jane doe" giving JD.
    assertTrue(new String(get("?name=jane%20doe").body(), StandardCharsets.UTF_8).contains(">JD</text>"));
    // Two requests for an unknown id both miss, which shows unknown members are not cached.
    for (int i = 0; i < 2; i++) {
      HttpResponse<byte[]> unknown = get("?member-id=987654321");
      assertTrue(new String(unknown.body(), StandardCharsets.UTF_8).contains(">?</text>"));
      assertTrue(timing(unknown).startsWith("cache;desc=miss"), timing(unknown));
    }
  }

  /**
   * The header arguments are name and value pairs, passed straight to HttpRequest.Builder.headers.
   */
  private static HttpResponse<byte[]> get(String query, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestWebApp.url(PATH + query)));
    if (headers.length > 0) request.headers(headers);
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static String timing(HttpResponse<?> res) {
    return res.headers().firstValue("Server-Timing").orElse("");
  }

  /**
   * Counts the images made so far, so each call to png draws a different colour.
   */
  private static int pictures = 0;

  /** @return a small PNG image, a different one each time. */
  private static byte[] png() throws Exception {
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    // Colours one pixel with the counter times 0x102030: 0x102030 on the first call, 0x204060 on
    // the second, so the PNG bytes differ.
    image.setRGB(0, 0, ++pictures * 0x102030);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** Adds a picture as the program stores it: a "public-picture" XLink of the member with the bytes. */
  private static void addPicture(long memberId, byte[] data) throws Exception {
    try (Database db = Database.open()) {
      db.execute("INSERT INTO xlink (member_id, type, date) VALUES (?, 'public-picture', CURRENT_TIMESTAMP)", memberId);
      // The new row's id is taken as the member's highest xlink id.
      Object xlink = db.column("SELECT MAX(id) FROM xlink WHERE member_id = ?", memberId).getFirst();
      db.execute("INSERT INTO content (xlink_id, binary_data) VALUES (?, ?)", xlink, data);
    }
  }

}

package com.obvavik.display;

import com.obvavik.db.model.Member;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * The generated profile picture of members without one: their initials on a coloured square,
 * as an SVG image. The colour comes from the name or member ID, so it stays the same.
 */
public final class DefaultProfilePicture {

  private static final String[] COLORS = {
      "#1f77b4", "#2ca02c", "#d62728", "#9467bd", "#8c564b", "#e377c2", "#7f7f7f", "#17becf"
  };

  /** When the design of these pictures last changed. */
  private static final long LAST_MODIFIED = Instant.parse("2025-12-01T00:00:00Z").toEpochMilli();

  private DefaultProfilePicture() {
  }

  /**
   * @param name a name, the first letters of its first two words become the initials
   * @return the picture for that name ("?" when there is none)
   */
  public static WebImage forName(@Nullable String name) {
    // A null name becomes the empty key, so every nameless picture gets "?" and the same colour.
    String key = name == null ? "" : name;
    return new Initials(initials(key), color(key));
  }

  /**
   * @param memberId the ID of an unknown member
   * @return a picture without initials
   */
  public static WebImage forMemberId(Long memberId) {
    // The colour comes from the ID string, so it matches the picture from forMember for the same
    // ID.
    return new Initials("?", color(memberId.toString()));
  }

  /**
   * @param member the member
   * @return the picture with the initials of the member's full name, or of the username
   */
  public static WebImage forMember(Member member) {
    String first = member.getFirstName();
    String last = member.getSurname();
    // Missing parts become empty and trim drops the lone space, so a member with neither name
    // falls back to the username.
    String name = ((first == null ? "" : first) + ' ' + (last == null ? "" : last)).trim();
    if (name.isEmpty()) name = member.getUsername();
    // The letters follow the name but the colour follows the ID, so renaming a member keeps the
    // colour.
    return new Initials(initials(name), color(member.getId().toString()));
  }

  private static String initials(String name) {
    StringBuilder out = new StringBuilder();
    // Words split on whitespace, dots, underscores, at signs and hyphens, so "jane.doe@x" gives
    // "JD". A word that starts with neither a letter nor a digit is skipped. appendCodePoint keeps
    // a surrogate pair whole.
    for (String word : name.split("[\\s._@-]+")) {
      if (out.length() < 2 && !word.isEmpty() && Character.isLetterOrDigit(word.codePointAt(0)))
        out.appendCodePoint(word.codePointAt(0));
    }
    // Locale.ROOT keeps the upper-casing independent of the server locale.
    return out.isEmpty() ? "?" : out.toString().toUpperCase(Locale.ROOT);
  }

  private static String color(String key) {
    // floorMod keeps the index in 0..7 even for a negative hash code, where % would give a
    // negative index.
    return COLORS[Math.floorMod(key.hashCode(), COLORS.length)];
  }

  /**
   * Initials (letters or digits only, so no escaping) on a coloured square.
   */
  private static final class Initials implements WebImage {

    private static final long serialVersionUID = 20251201L;

    private final String svg;

    /**
     * Only output of initials(), "?" and entries of COLORS reach here, which is why they go into
     * the markup as they are.
     */
    Initials(String initials, String color) {
      this.svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\" viewBox=\"0 0 100 100\">"
          + "<rect width=\"100\" height=\"100\" fill=\"" + color + "\"/>"
          + "<text x=\"50\" y=\"50\" dy=\"0.35em\" text-anchor=\"middle\" font-family=\"sans-serif\" font-size=\"42\""
          + " fill=\"#ffffff\">" + initials + "</text></svg>";
    }

    @Override
    public void write(HttpServletResponse res) throws IOException {
      byte[] data = this.svg.getBytes(StandardCharsets.UTF_8);
      res.setContentType("image/svg+xml");
      res.setContentLength(data.length);
      // Every generated picture shares this time. Clients sending only If-Modified-Since see a
      // change only when LAST_MODIFIED moves.
      res.setDateHeader("Last-Modified", LAST_MODIFIED);
      res.setHeader("ETag", etag());
      res.getOutputStream().write(data);
    }

    @Override
    public String etag() {
      // Hashing the whole SVG makes the tag change with the initials, the colour or the markup.
      return "\"" + Integer.toHexString(this.svg.hashCode()) + "\"";
    }

    @Override
    public long lastModified() {
      return LAST_MODIFIED;
    }
  }

}

package com.obvavik.base.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Cleans HTML with an allow-list of elements and attributes and returns well-formed XHTML
 * (without namespace or root element).
 *
 * <p>Elements that are not allowed are removed but their text is kept, except for scripts,
 * styles and the document head. Links must use http, https or mailto.
 */
public final class HTMLSanitizer {

  /** Elements allowed in comments. */
  private static final Set<String> COMMENT_ELEMENTS = Set.of("a", "b", "blockquote", "br", "caption", "code",
      "dd", "del", "div", "dl", "dt", "em", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "i", "ins", "li", "ol", "p",
      "pre", "s", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th", "thead", "tr",
      "u", "ul");

  /** Elements allowed in emails: those of comments and images. */
  private static final Set<String> EMAIL_ELEMENTS = union(COMMENT_ELEMENTS, Set.of("img"));

  /** Allowed attributes by element. */
  private static final Map<String, Set<String>> ATTRIBUTES = Map.of(
      "a", Set.of("href", "title"),
      "img", Set.of("src", "alt", "title", "width", "height"),
      "td", Set.of("colspan", "rowspan"),
      "th", Set.of("colspan", "rowspan"),
      "ol", Set.of("start"));

  private static final Set<String> VOID_ELEMENTS = Set.of("br", "hr", "img");

  /** Elements whose content is dropped. */
  private static final Set<String> SKIPPED = Set.of("head", "title", "script", "style");

  private HTMLSanitizer() {
  }

  /**
   * Cleans HTML for a comment.
   *
   * @param html the HTML
   *
   * @return the XHTML; empty if nothing allowed was left
   */
  public static String sanitizeForComments(String html) {
    return sanitize(html, COMMENT_ELEMENTS);
  }

  /**
   * Cleans the HTML of an email.
   *
   * @param html the HTML
   *
   * @return the XHTML; empty if nothing allowed was left
   */
  public static String sanitizeForEmails(String html) {
    return sanitize(html, EMAIL_ELEMENTS);
  }

  private static String sanitize(String html, Set<String> allowed) {
    // The HTML 3.2 parser does not know styles or scripts outside the head
    String input = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
    Cleaner cleaner = new Cleaner(allowed);
    try {
      new ParserDelegator().parse(new StringReader(input), cleaner, true);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return cleaner.finish();
  }

  private static Set<String> union(Set<String> a, Set<String> b) {
    Set<String> all = new HashSet<>(a);
    all.addAll(b);
    return Set.copyOf(all);
  }

  /**
   * Writes the allowed elements as XHTML while the HTML is parsed.
   */
  private static final class Cleaner extends HTMLEditorKit.ParserCallback {

    private final Set<String> allowed;

    private final StringBuilder out = new StringBuilder();

    private final Deque<String> open = new ArrayDeque<>();

    private int skip = 0;

    Cleaner(Set<String> allowed) {
      this.allowed = allowed;
    }

    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet atts, int pos) {
      start(name(tag), atts);
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int pos) {
      end(name(tag));
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet atts, int pos) {
      String name = name(tag);
      if (atts.isDefined(HTML.Attribute.ENDTAG)) {
        end(name);
      } else {
        start(name, atts);
      }
    }

    @Override
    public void handleText(char[] data, int pos) {
      if (this.skip == 0) escape(new String(data), false);
    }

    private void start(String name, MutableAttributeSet atts) {
      if (SKIPPED.contains(name)) this.skip++;
      if (this.skip > 0 || !this.allowed.contains(name)) return;
      this.out.append('<').append(name);
      Set<String> names = ATTRIBUTES.getOrDefault(name, Set.of());
      for (Enumeration<?> e = atts.getAttributeNames(); e.hasMoreElements();) {
        Object key = e.nextElement();
        String att = key.toString().toLowerCase(Locale.ROOT);
        String value = String.valueOf(atts.getAttribute(key));
        if (names.contains(att) && (!("href".equals(att) || "src".equals(att)) || isSafeURL(value))) {
          this.out.append(' ').append(att).append("=\"");
          escape(value, true);
          this.out.append('"');
        }
      }
      if (VOID_ELEMENTS.contains(name)) {
        this.out.append("/>");
      } else {
        this.out.append('>');
        this.open.push(name);
      }
    }

    private void end(String name) {
      if (SKIPPED.contains(name) && this.skip > 0) {
        this.skip--;
        return;
      }
      if (!this.open.contains(name)) return;
      String top;
      do {
        top = this.open.pop();
        this.out.append("</").append(top).append('>');
      } while (!top.equals(name));
    }

    String finish() {
      while (!this.open.isEmpty()) {
        this.out.append("</").append(this.open.pop()).append('>');
      }
      return this.out.toString().strip();
    }

    private void escape(String text, boolean attribute) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
          case '&' -> this.out.append("&amp;");
          case '<' -> this.out.append("&lt;");
          case '>' -> this.out.append("&gt;");
          case '"' -> this.out.append(attribute ? "&quot;" : "\"");
          default -> {
            // characters not allowed in XML 1.0
            if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') this.out.append(c);
          }
        }
      }
    }

    private static boolean isSafeURL(String url) {
      String u = url.trim().toLowerCase(Locale.ROOT);
      return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("mailto:");
    }

    private static String name(HTML.Tag tag) {
      return tag.toString().toLowerCase(Locale.ROOT);
    }
  }

}

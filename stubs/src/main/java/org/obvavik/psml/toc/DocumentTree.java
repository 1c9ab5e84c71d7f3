// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.toc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.util.XMLUtils;
import org.obvavik.psml.xml.XMLStrings;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The outline of one PSML document: its title, its headings and paras (level, numbered, fragment)
 * and the documents it embeds or transcludes, in document order.
 *
 * <p>Content inside {@code blockxref type="transclude"} (when transclusions were resolved) counts
 * as part of the host fragment; {@code xref} or {@code blockxref} with {@code type="embed"} outside
 * transclusions make the target a child document in the publication, {@code level} (default 1)
 * levels below this document.
 */
public final class DocumentTree implements Serializable {

  private static final long serialVersionUID = 1L;

  enum Kind { HEADING, PARA, EMBED }

  /**
   * A heading, para or embedded document; level is the heading level, para indent or xref level,
   * offset the level added by the transclusions it sits in.
   */
  record Part(Kind kind, String fragment, int level, int offset, boolean numbered, boolean transcluded, long target)
      implements Serializable {
  }

  private final long id;

  private final String title;

  private final ArrayList<Part> parts;

  /** Fragment ID to its first heading, as XML. */
  private final HashMap<String, String> headings;

  /** Transcluded URI ID to its fragments' first headings. */
  private final HashMap<Long, HashMap<String, String>> transcludedHeadings;

  /** Transcluded URI ID to this document's URI ID. */
  private final HashMap<Long, Long> transclusions;

  private final boolean collapsed;

  private DocumentTree(DocumentTree tree, boolean collapsed) {
    this(tree.id, tree.title, tree.parts, tree.headings, tree.transcludedHeadings, tree.transclusions, collapsed);
  }

  private DocumentTree(long id, String title, ArrayList<Part> parts, HashMap<String, String> headings,
      HashMap<Long, HashMap<String, String>> transcludedHeadings, HashMap<Long, Long> transclusions, boolean collapsed) {
    this.id = id;
    this.title = title;
    this.parts = parts;
    this.headings = headings;
    this.transcludedHeadings = transcludedHeadings;
    this.transclusions = transclusions;
    this.collapsed = collapsed;
  }

  /**
   * Reads the outline of a PSML document.
   *
   * @param uriid the URI ID of the document
   * @param psml the PSML content, with or without transclusions resolved
   * @return the outline, not yet normalized
   * @throws IOException if the stream cannot be read
   * @throws SAXException if the PSML is not well-formed
   */
  public static DocumentTree parse(long uriid, InputStream psml) throws IOException, SAXException {
    Handler handler = new Handler(uriid);
    XMLUtils.reader(handler).parse(new InputSource(psml));
    String title = handler.title != null ? handler.title : handler.uriTitle != null ? handler.uriTitle : "";
    return new DocumentTree(uriid, title, handler.parts, handler.headings, handler.transcludedHeadings,
        handler.transclusions, false);
  }

  /** @return the URI ID of the document */
  public long id() {
    return this.id;
  }

  /**
   * @return the URI IDs of the documents this one embeds, in order (the child trees to add to a
   *     {@link PublicationTree})
   */
  public List<Long> embeds() {
    return this.parts.stream().filter(p -> p.kind() == Kind.EMBED).map(Part::target).toList();
  }

  /**
   * Merges the first heading into the document's TOC entry when the setting asks for it: the
   * document then takes that heading's number.
   *
   * @param collapse the publication setting
   * @return the normalized tree
   */
  public DocumentTree normalize(PublicationConfig.TocTitleCollapse collapse) {
    Part first = this.parts.stream().filter(p -> !p.transcluded()).findFirst().orElse(null);
    boolean merge = false;
    if (first != null && first.kind() == Kind.HEADING && collapse != PublicationConfig.TocTitleCollapse.NEVER) {
      String heading = this.headings.get(first.fragment());
      merge = collapse == PublicationConfig.TocTitleCollapse.ALWAYS
          || heading != null && plain(heading).equalsIgnoreCase(plain(XMLStrings.text(this.title)));
    }
    return new DocumentTree(this, merge);
  }

  /**
   * @return fragment ID to the level of its first heading, or of the last heading before it
   */
  public Map<String, Integer> fragmentlevels() {
    Map<String, Integer> levels = new HashMap<>();
    Set<String> withHeading = new HashSet<>();
    int last = 0;
    for (Part p : this.parts) {
      if (p.transcluded() || p.kind() == Kind.EMBED) continue;
      if (p.kind() == Kind.HEADING) {
        last = p.level();
        if (withHeading.add(p.fragment())) levels.put(p.fragment(), last);
      } else {
        levels.putIfAbsent(p.fragment(), last);
      }
    }
    return levels;
  }

  boolean collapsed() {
    return this.collapsed;
  }

  List<Part> parts() {
    return this.parts;
  }

  Map<Long, Long> transclusions() {
    return this.transclusions;
  }

  @Nullable String heading(String fragment) {
    return this.headings.get(fragment);
  }

  @Nullable String transcludedHeading(long uriid, String fragment) {
    Map<String, String> h = this.transcludedHeadings.get(uriid);
    return h == null ? null : h.get(fragment);
  }

  /** @return the text of heading XML, spaces collapsed */
  private static String plain(String xml) {
    return xml.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&amp;", "&").replaceAll("\\s+", " ").strip();
  }

  private static final class Handler extends DefaultHandler {

    private record Transclusion(int depth, long uriid, int offset) {
    }

    private final long id;
    private final ArrayList<Part> parts = new ArrayList<>();
    private final HashMap<String, String> headings = new HashMap<>();
    private final HashMap<Long, HashMap<String, String>> transcludedHeadings = new HashMap<>();
    private final HashMap<Long, Long> transclusions = new HashMap<>();
    private final Deque<Transclusion> stack = new ArrayDeque<>();
    private @Nullable String title;
    private @Nullable String uriTitle;
    private @Nullable StringBuilder titleText;
    private @Nullable StringBuilder heading;
    private int headingDepth;
    private int depth;
    private int media;
    private boolean info;
    private String fragment = "";
    private String transcludedFragment = "";

    Handler(long id) {
      this.id = id;
    }

    @Override
    public void startElement(String uri, String local, String qName, Attributes atts) {
      this.depth++;
      if (this.heading != null) {
        this.heading.append('<').append(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          this.heading.append(' ').append(atts.getQName(i)).append("=\"")
              .append(XMLStrings.text(atts.getValue(i)).replace("\"", "&quot;")).append('"');
        }
        this.heading.append('>');
        return;
      }
      if (this.media > 0 || !uri.isEmpty()) {
        if ("media-fragment".equals(local)) this.media++;
        return;
      }
      boolean own = this.stack.isEmpty();
      int offset = own ? 0 : this.stack.peek().offset();
      switch (local) {
        case "fragment", "xref-fragment", "properties-fragment", "media-fragment" -> {
          String fid = atts.getValue("id") == null ? "" : atts.getValue("id");
          if (own) this.fragment = fid;
          else this.transcludedFragment = fid;
          if ("media-fragment".equals(local)) this.media++;
        }
        case "documentinfo" -> this.info = own;
        case "uri" -> {
          if (this.info && this.uriTitle == null) this.uriTitle = atts.getValue("title");
        }
        case "displaytitle" -> {
          if (this.info && this.title == null) this.titleText = new StringBuilder();
        }
        case "heading" -> {
          this.parts.add(new Part(Kind.HEADING, this.fragment, digits(atts.getValue("level"), 1), offset,
              "true".equals(atts.getValue("numbered")), !own, 0));
          this.heading = new StringBuilder();
          this.headingDepth = this.depth;
        }
        case "para" -> this.parts.add(new Part(Kind.PARA, this.fragment, digits(atts.getValue("indent"), 0), offset,
            "true".equals(atts.getValue("numbered")), !own, 0));
        case "xref", "blockxref" -> {
          String type = atts.getValue("type");
          String target = atts.getValue("uriid");
          long uriid = target != null && target.matches("\\d{1,18}") ? Long.parseLong(target) : -1;
          if ("transclude".equalsIgnoreCase(type)) {
            this.stack.push(new Transclusion(this.depth, uriid, offset + digits(atts.getValue("level"), 0)));
            if (uriid >= 0) this.transclusions.putIfAbsent(uriid, this.id);
          } else if ("embed".equalsIgnoreCase(type) && own && uriid >= 0) {
            this.parts.add(new Part(Kind.EMBED, this.fragment, digits(atts.getValue("level"), 1), 0, false, false, uriid));
          }
        }
        default -> { }
      }
    }

    @Override
    public void endElement(String uri, String local, String qName) {
      if (this.heading != null) {
        if (this.depth == this.headingDepth) {
          String xml = this.heading.toString().strip();
          if (this.stack.isEmpty()) {
            this.headings.putIfAbsent(this.fragment, xml);
          } else {
            this.transcludedHeadings.computeIfAbsent(this.stack.peek().uriid(), k -> new HashMap<>())
                .putIfAbsent(this.transcludedFragment, xml);
          }
          this.heading = null;
        } else {
          this.heading.append("</").append(qName).append('>');
        }
      } else if (this.media > 0) {
        if ("media-fragment".equals(local)) this.media--;
      } else if (uri.isEmpty()) {
        if (!this.stack.isEmpty() && this.stack.peek().depth() == this.depth) this.stack.pop();
        else if ("documentinfo".equals(local)) this.info = false;
        else if ("displaytitle".equals(local) && this.titleText != null) {
          this.title = this.titleText.toString().replaceAll("\\s+", " ").strip();
          this.titleText = null;
        }
      }
      this.depth--;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.heading != null) this.heading.append(XMLStrings.text(new String(ch, start, length)));
      else if (this.titleText != null) this.titleText.append(ch, start, length);
    }

    private static int digits(@Nullable String value, int fallback) {
      return value != null && value.matches("\\d{1,4}") ? Integer.parseInt(value) : fallback;
    }
  }
}

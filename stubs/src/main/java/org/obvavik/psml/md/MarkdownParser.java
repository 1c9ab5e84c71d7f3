// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.html.HTMLNode;
import org.obvavik.psml.html.HTMLText;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLElement.Name;
import org.obvavik.psml.model.PSMLText;

/**
 * Parses Markdown (CommonMark with pipe tables) into XHTML or PSML elements.
 */
public final class MarkdownParser {

  private final Parser parser = Parser.builder().extensions(List.of(TablesExtension.create())).build();

  /**
   * Creates a parser.
   */
  public MarkdownParser() {
  }

  /**
   * Parses Markdown into PSML blocks (para, heading, list, nlist, preformat, block, table…).
   *
   * @param md the Markdown text
   * @return a {@code fragment} element holding the blocks
   * @throws IOException if the text cannot be read
   */
  public PSMLElement parse(Reader md) throws IOException {
    PSMLElement fragment = new PSMLElement(Name.FRAGMENT);
    addPSML(parseToHTML(md), fragment, false);
    return fragment;
  }

  /**
   * Parses Markdown into XHTML with no namespace.
   *
   * @param md the Markdown text
   * @return a {@code body} element holding the blocks
   * @throws IOException if the text cannot be read
   */
  public HTMLElement parseToHTML(Reader md) throws IOException {
    HTMLElement body = new HTMLElement("body");
    addHTML(this.parser.parseReader(md), body);
    return body;
  }

  private static void addHTML(Node node, HTMLElement parent) {
    for (Node n = node.getFirstChild(); n != null; n = n.getNext()) {
      HTMLElement e = switch (n) {
        case Paragraph p when p.getParent() instanceof ListItem i && i.getParent() instanceof ListBlock l && l.isTight() -> null;
        case Paragraph p -> new HTMLElement("p");
        case Heading h -> new HTMLElement("h" + h.getLevel());
        case BulletList l -> new HTMLElement("ul");
        case OrderedList l -> l.getMarkerStartNumber() != null && l.getMarkerStartNumber() != 1
            ? new HTMLElement("ol").setAttribute("start", l.getMarkerStartNumber().toString()) : new HTMLElement("ol");
        case ListItem i -> new HTMLElement("li");
        case BlockQuote q -> new HTMLElement("blockquote");
        case FencedCodeBlock c -> code(c.getLiteral(), c.getInfo());
        case IndentedCodeBlock c -> code(c.getLiteral(), null);
        case ThematicBreak t -> new HTMLElement("hr");
        case TableBlock t -> new HTMLElement("table");
        case TableHead t -> new HTMLElement("thead");
        case TableBody t -> new HTMLElement("tbody");
        case TableRow r -> new HTMLElement("tr");
        case TableCell c -> new HTMLElement(c.isHeader() ? "th" : "td");
        case StrongEmphasis s -> new HTMLElement("strong");
        case Emphasis s -> new HTMLElement("em");
        case Code c -> new HTMLElement("code").addNode(new HTMLText(c.getLiteral()));
        case Link l -> link(l.getDestination(), l.getTitle());
        case Image i -> image(i);
        case HardLineBreak b -> new HTMLElement("br");
        default -> null;
      };
      if (e != null) {
        parent.addNode(e);
        if (e.getNodes().isEmpty() && !(n instanceof Image)) addHTML(n, e);
      } else if (n instanceof Text t) {
        parent.addNode(new HTMLText(t.getLiteral()));
      } else if (n instanceof SoftLineBreak) {
        parent.addNode(new HTMLText("\n"));
      } else if (n instanceof HtmlInline h) {
        // Raw HTML is kept as text, never as markup.
        parent.addNode(new HTMLText(h.getLiteral()));
      } else if (n instanceof HtmlBlock h) {
        parent.addNode(new HTMLElement("p").addNode(new HTMLText(h.getLiteral().strip())));
      } else if (n instanceof Paragraph) {
        addHTML(n, parent);
      }
    }
  }

  private static HTMLElement code(String literal, @Nullable String info) {
    HTMLElement code = new HTMLElement("code").addNode(new HTMLText(literal));
    if (info != null && !info.isBlank()) code.setAttribute("class", "language-" + info.strip().split("\\s+")[0]);
    return new HTMLElement("pre").addNode(code);
  }

  private static HTMLElement link(String href, @Nullable String title) {
    HTMLElement a = new HTMLElement("a").setAttribute("href", href);
    if (title != null && !title.isEmpty()) a.setAttribute("title", title);
    return a;
  }

  private static HTMLElement image(Image i) {
    HTMLElement alt = new HTMLElement("span");
    addHTML(i, alt);
    HTMLElement img = new HTMLElement("img").setAttribute("src", i.getDestination()).setAttribute("alt", alt.getText());
    if (i.getTitle() != null && !i.getTitle().isEmpty()) img.setAttribute("title", i.getTitle());
    return img;
  }

  /**
   * Maps XHTML children to PSML; rows under thead are marked as header rows.
   */
  private static void addPSML(HTMLElement html, PSMLElement parent, boolean header) {
    for (HTMLNode node : html.getNodes()) {
      if (node instanceof HTMLText t) {
        parent.addNode(new PSMLText(t.getText()));
        continue;
      }
      HTMLElement h = (HTMLElement) node;
      String name = h.getName();
      PSMLElement e = switch (name) {
        case "p" -> new PSMLElement(Name.PARA);
        case "h1", "h2", "h3", "h4", "h5", "h6" -> new PSMLElement(Name.HEADING).setAttribute("level", name.substring(1));
        case "ul" -> new PSMLElement(Name.LIST);
        case "ol" -> new PSMLElement(Name.NLIST);
        case "li" -> new PSMLElement(Name.ITEM);
        case "blockquote" -> new PSMLElement(Name.BLOCK).setAttribute("label", "quote");
        case "pre" -> new PSMLElement(Name.PREFORMAT);
        case "table" -> new PSMLElement(Name.TABLE);
        case "tr" -> header ? new PSMLElement(Name.ROW).setAttribute("part", "header") : new PSMLElement(Name.ROW);
        case "th", "td" -> new PSMLElement(Name.CELL);
        case "strong" -> new PSMLElement(Name.BOLD);
        case "em" -> new PSMLElement(Name.ITALIC);
        case "code" -> new PSMLElement(Name.MONOSPACE);
        case "a" -> new PSMLElement(Name.LINK);
        case "img" -> new PSMLElement(Name.IMAGE);
        case "br" -> new PSMLElement(Name.BR);
        default -> null; // thead, tbody: rows go straight into the table; hr has no PSML form
      };
      if (e == null) {
        if (!"hr".equals(name)) addPSML(h, parent, "thead".equals(name));
        continue;
      }
      for (String att : List.of("start", "href", "src", "alt")) {
        String value = h.getAttribute(att);
        if (value != null) e.setAttribute(att, value);
      }
      if ("pre".equals(name)) {
        String language = h.getNodes().isEmpty() || !(h.getNodes().get(0) instanceof HTMLElement c) ? null : c.getAttribute("class");
        if (language != null) e.setAttribute("role", language.substring("language-".length()));
        e.addNode(new PSMLText(h.getText()));
      } else {
        addPSML(h, e, header);
      }
      parent.addNode(e);
    }
  }
}

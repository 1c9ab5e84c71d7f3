// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.md;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.md.MarkdownOutputOptions.BoldFormat;
import org.obvavik.psml.md.MarkdownOutputOptions.ItalicFormat;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLElement.Name;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.psml.model.PSMLText;

/**
 * Writes PSML (a document, a fragment, an xref or any element) as Markdown, blocks separated by
 * blank lines.
 */
public final class MarkdownSerializer {

  private static final Set<Name> INLINE = EnumSet.of(Name.ANCHOR, Name.BOLD, Name.BR, Name.IMAGE, Name.INLINE,
      Name.ITALIC, Name.LINK, Name.MONOSPACE, Name.PLACEHOLDER, Name.SUB, Name.SUP, Name.UNDERLINE, Name.XREF);

  private static final Pattern SPACES = Pattern.compile("\\s+");

  private static final String SUP_FROM = "0123456789+-=()ni";
  private static final String SUP_TO = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿⁱ";
  private static final String SUB_FROM = "0123456789+-=()aeox";
  private static final String SUB_TO = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎ₐₑₒₓ";

  private MarkdownOutputOptions options = MarkdownOutputOptions.defaultOptions();

  /**
   * Creates a serializer with the default options.
   */
  public MarkdownSerializer() {
  }

  /**
   * @param options the output options
   */
  public void setOptions(MarkdownOutputOptions options) {
    this.options = options;
  }

  /**
   * Writes the element as Markdown, with no trailing line break.
   *
   * @param element the PSML element
   * @param out where the Markdown goes
   * @throws IOException if writing fails
   */
  public void serialize(PSMLElement element, Appendable out) throws IOException {
    List<String> blocks = new ArrayList<>();
    if (INLINE.contains(element.getElement())) {
      StringBuilder run = new StringBuilder();
      inline(element, run);
      add(blocks, run);
    } else {
      block(element, blocks);
    }
    out.append(String.join("\n\n", blocks));
  }

  private void block(PSMLElement e, List<String> out) {
    switch (e.getElement()) {
      case DOCUMENTINFO, FRAGMENTINFO, METADATA, TOC -> {
        if (this.options.metadata) {
          List<String> lines = new ArrayList<>();
          info(e, lines);
          raw(out, String.join("\n", lines));
        }
      }
      case MEDIA_FRAGMENT, COL -> { }
      case HEADING -> {
        int level = Math.max(1, Math.min(6, digits(e.getAttribute("level"), 1)));
        raw(out, "#".repeat(level) + " " + prefixed(e, text(e)));
      }
      case PARA -> raw(out, "  ".repeat(digits(e.getAttribute("indent"), 0)) + prefixed(e, text(e)));
      case LIST, NLIST -> raw(out, list(e));
      case TABLE -> table(e, out);
      case PREFORMAT -> {
        String role = e.getAttribute("role");
        raw(out, "```" + (role == null ? "" : role) + "\n" + e.getText().replaceAll("\\R$", "") + "\n```");
      }
      case BLOCK -> {
        List<String> inner = new ArrayList<>();
        children(e, inner);
        String label = e.getAttribute("label");
        if (label != null && !label.isBlank() && !inner.isEmpty()) inner.set(0, label + "\n" + inner.get(0));
        out.addAll(inner);
      }
      case PROPERTIES_FRAGMENT, PROPERTIES -> {
        List<String> lines = new ArrayList<>();
        for (PSMLElement p : e.getChildElements(Name.PROPERTY)) lines.add(property(p));
        raw(out, String.join("\n", lines));
      }
      case PROPERTY -> raw(out, property(e));
      case BLOCKXREF -> {
        if (e.getNodes().stream().anyMatch(n -> n instanceof PSMLElement c && !INLINE.contains(c.getElement()))) {
          children(e, out); // transcluded content
        } else {
          raw(out, xref(e));
        }
      }
      case TITLE, CAPTION -> raw(out, text(e));
      default -> children(e, out);
    }
  }

  /** Writes child blocks, gathering runs of text and inline elements into paragraphs. */
  private void children(PSMLElement e, List<String> out) {
    StringBuilder run = new StringBuilder();
    for (PSMLNode node : e.getNodes()) {
      if (node instanceof PSMLElement c && !INLINE.contains(c.getElement())) {
        add(out, run);
        run.setLength(0);
        block(c, out);
      } else {
        inline(node, run);
      }
    }
    add(out, run);
  }

  private void inline(PSMLNode node, StringBuilder out) {
    if (node instanceof PSMLText t) {
      out.append(SPACES.matcher(t.getText()).replaceAll(" "));
      return;
    }
    PSMLElement e = (PSMLElement) node;
    switch (e.getElement()) {
      case BOLD -> out.append(wrap(inlineText(e), this.options.bold == BoldFormat.DOUBLE_ASTERISK ? "**" : ""));
      case ITALIC -> out.append(wrap(inlineText(e), this.options.italic == ItalicFormat.ASTERISK ? "*" : ""));
      case MONOSPACE -> out.append(wrap(inlineText(e), "`"));
      case SUP -> out.append(superSub(inlineText(e).strip(), SUP_FROM, SUP_TO, "^("));
      case SUB -> out.append(superSub(inlineText(e).strip(), SUB_FROM, SUB_TO, "_("));
      case LINK -> {
        String href = e.getAttribute("href");
        out.append(href == null ? text(e) : "[" + text(e) + "](" + href + ")");
      }
      case XREF, BLOCKXREF -> out.append(xref(e));
      case IMAGE -> out.append(image(e));
      case BR -> out.append('\n');
      default -> out.append(inlineText(e));
    }
  }

  /** @return the inline content of the element, spaces collapsed but kept at the ends */
  private String inlineText(PSMLElement e) {
    StringBuilder out = new StringBuilder();
    for (PSMLNode n : e.getNodes()) inline(n, out);
    return out.toString();
  }

  /** @return the inline content of the element, blocks inside joined by spaces */
  private String text(PSMLElement e) {
    List<String> parts = new ArrayList<>();
    children(e, parts);
    return String.join(" ", parts);
  }

  private String xref(PSMLElement e) {
    String text = text(e);
    for (String att : new String[] {"title", "urititle", "href"}) {
      if (!text.isEmpty()) break;
      String value = e.getAttribute(att);
      if (value != null) text = value.strip();
    }
    return switch (this.options.xref) {
      case TEXT -> text;
      case BOLD_TEXT -> wrap(text, "**");
    };
  }

  /** @return an image left out: its alt text in italics when captions are written */
  private String image(PSMLElement e) {
    String alt = e.getAttribute("alt") == null ? "" : e.getAttribute("alt");
    return this.options.captions && !alt.isBlank() ? "*" + alt.strip() + "*" : "";
  }

  private String list(PSMLElement e) {
    List<String> items = new ArrayList<>();
    int number = digits(e.getAttribute("start"), 1);
    for (PSMLElement item : e.getChildElements(Name.ITEM)) {
      String marker = e.isElement(Name.LIST) ? "- " : (number++) + ". ";
      List<String> parts = new ArrayList<>();
      children(item, parts);
      String body = String.join("\n", parts).replace("\n", "\n" + " ".repeat(marker.length()));
      items.add(marker + body);
    }
    return String.join("\n", items);
  }

  private void table(PSMLElement e, List<String> out) {
    for (PSMLElement caption : e.getChildElements(Name.CAPTION)) {
      String text = text(caption);
      if (this.options.captions && !text.isEmpty()) raw(out, "*" + text + "*");
    }
    List<List<String>> grid = new ArrayList<>();
    Map<Integer, Integer> spanned = new HashMap<>();
    int width = 0;
    for (PSMLElement row : e.getChildElements(Name.ROW)) {
      List<String> cells = new ArrayList<>();
      for (PSMLElement cell : row.getChildElements(Name.CELL)) {
        skipSpanned(cells, spanned);
        String text = text(cell).replace("\n", " ").replace("|", "\\|");
        int rows = digits(cell.getAttribute("rowspan"), 1);
        for (int i = 0; i < Math.max(1, digits(cell.getAttribute("colspan"), 1)); i++) {
          if (rows > 1) spanned.put(cells.size(), rows - 1);
          cells.add(i == 0 ? text : "");
        }
      }
      skipSpanned(cells, spanned);
      grid.add(cells);
      width = Math.max(width, cells.size());
    }
    if (grid.isEmpty() || width == 0) return;
    StringBuilder table = new StringBuilder();
    for (int r = 0; r < grid.size(); r++) {
      List<String> cells = grid.get(r);
      while (cells.size() < width) cells.add("");
      table.append("| ").append(String.join(" | ", cells)).append(" |\n");
      if (r == 0) table.append("|").append(" --- |".repeat(width)).append('\n');
    }
    raw(out, table.toString().stripTrailing());
  }

  /** Fills the cells taken by row spans from rows above. */
  private static void skipSpanned(List<String> cells, Map<Integer, Integer> spanned) {
    Integer left;
    while ((left = spanned.get(cells.size())) != null) {
      if (left <= 1) spanned.remove(cells.size());
      else spanned.put(cells.size(), left - 1);
      cells.add("");
    }
  }

  private String property(PSMLElement p) {
    String title = p.getAttribute("title") != null ? p.getAttribute("title") : p.getAttribute("name");
    String value = p.getAttribute("value");
    if (value == null) {
      List<String> values = new ArrayList<>();
      for (PSMLNode n : p.getNodes()) {
        if (n instanceof PSMLElement v) {
          String text = v.isElement(Name.MARKDOWN) ? v.getText().strip() : v.isElement(Name.XREF) ? xref(v) : text(v);
          if (!text.isEmpty()) values.add(text);
        }
      }
      value = String.join(", ", values);
    }
    return (title == null ? "" : title) + ": " + value;
  }

  /** Lists metadata as "name: value" lines. */
  private void info(PSMLElement e, List<String> lines) {
    for (PSMLNode n : e.getNodes()) {
      if (!(n instanceof PSMLElement c)) continue;
      if (c.isElement(Name.PROPERTY)) {
        lines.add(property(c));
      } else if (c.getNodes().stream().anyMatch(x -> x instanceof PSMLElement)) {
        info(c, lines);
      } else {
        String text = SPACES.matcher(c.getText()).replaceAll(" ").strip();
        String name = c.getElement().element();
        if (!text.isEmpty()) lines.add(name.isEmpty() ? text : name + ": " + text);
      }
    }
  }

  private static String prefixed(PSMLElement e, String text) {
    String prefix = e.getAttribute("prefix");
    return prefix == null || prefix.isBlank() ? text : prefix.strip() + " " + text;
  }

  /** Puts the marker around the text, keeping outer spaces outside. */
  private static String wrap(String text, String marker) {
    String inner = text.strip();
    if (marker.isEmpty() || inner.isEmpty()) return text;
    int start = text.indexOf(inner);
    return text.substring(0, start) + marker + inner + marker + text.substring(start + inner.length());
  }

  private String superSub(String text, String from, String to, String fallback) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      int i = from.indexOf(c);
      if (i < 0) return fallback + text + ")";
      out.append(to.charAt(i));
    }
    return out.toString();
  }

  private static int digits(@Nullable String value, int fallback) {
    return value != null && value.matches("\\d{1,6}") ? Integer.parseInt(value) : fallback;
  }

  /** Adds a block as it is, unless it is blank. */
  private static void raw(List<String> out, String block) {
    if (!block.isBlank()) out.add(block);
  }

  /** Adds a block from an inline run, with spaces around line breaks removed. */
  private static void add(List<String> out, CharSequence run) {
    String block = run.toString().replaceAll(" {2,}", " ").replaceAll(" ?\n ?", "\n").strip();
    if (!block.isEmpty()) out.add(block);
  }
}

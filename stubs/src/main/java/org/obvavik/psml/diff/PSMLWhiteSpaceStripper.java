// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
package org.obvavik.psml.diff;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * Removes the whitespace-only text that PSML does not treat as content: inside elements that hold
 * only elements, and between block elements inside items, cells and blocks.
 */
public final class PSMLWhiteSpaceStripper {

  /** Elements whose content is only elements. */
  private static final Set<String> ELEMENT_ONLY = Set.of("document", "documentinfo", "uri",
      "fragmentinfo", "locator", "notes", "note", "metadata", "properties", "property", "section",
      "fragment", "xref-fragment", "properties-fragment", "toc", "list", "nlist", "table", "row",
      "xrefs", "reversexrefs");

  /** Elements that may hold text and block elements. */
  private static final Set<String> MIXED = Set.of("item", "cell", "hcell", "block");

  /** Block elements. */
  private static final Set<String> BLOCKS = Set.of("para", "heading", "list", "nlist", "table", "block",
      "blockxref", "preformat", "image");

  /**
   * @param sequence the loaded sequence
   * @return a copy without the whitespace that is not content
   */
  public Sequence process(Sequence sequence) {
    Sequence stripped = new Sequence();
    for (Namespace ns : sequence.getNamespaces()) stripped.addNamespace(ns);
    Deque<String> parents = new ArrayDeque<>();
    for (int i = 0; i < sequence.size(); i++) {
      XMLToken token = sequence.get(i);
      if (token.getType() == XMLTokenType.START_ELEMENT) {
        parents.push(token.getNamespaceURI().isEmpty() ? token.getName() : "");
      } else if (token.getType() == XMLTokenType.END_ELEMENT) {
        parents.poll();
      } else if (token.getType() == XMLTokenType.TEXT && isSpace(token)) {
        String parent = parents.peek();
        if (parent != null && (ELEMENT_ONLY.contains(parent)
            || MIXED.contains(parent) && isBlockEdge(previous(stripped), true) && isBlockEdge(next(sequence, i), false))) {
          continue;
        }
      }
      stripped.add(token);
    }
    return stripped;
  }

  private static boolean isSpace(XMLToken token) {
    return (token instanceof TextToken text ? text.getCharacters() : token.getValue()).isBlank();
  }

  /** @return the last token that is not an attribute */
  private static @Nullable XMLToken previous(Sequence tokens) {
    for (int i = tokens.size() - 1; i >= 0; i--) {
      if (tokens.get(i).getType() != XMLTokenType.ATTRIBUTE) return tokens.get(i);
    }
    return null;
  }

  /** @return the next token that is not whitespace */
  private static @Nullable XMLToken next(Sequence tokens, int i) {
    for (int j = i + 1; j < tokens.size(); j++) {
      XMLToken t = tokens.get(j);
      if (t.getType() != XMLTokenType.TEXT || !isSpace(t)) return t;
    }
    return null;
  }

  /**
   * @return whether the token is the edge of a block: the start of the parent or the end of a block
   *         before the text, the start of a block or the end of the parent after it
   */
  private static boolean isBlockEdge(@Nullable XMLToken token, boolean before) {
    if (token == null || !token.getNamespaceURI().isEmpty()) return false;
    boolean start = token.getType() == XMLTokenType.START_ELEMENT;
    boolean end = token.getType() == XMLTokenType.END_ELEMENT;
    if (before) return start && MIXED.contains(token.getName()) || end && BLOCKS.contains(token.getName());
    return end && MIXED.contains(token.getName()) || start && BLOCKS.contains(token.getName());
  }
}

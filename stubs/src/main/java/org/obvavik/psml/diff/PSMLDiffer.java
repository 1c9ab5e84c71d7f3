// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
package org.obvavik.psml.diff;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.algorithm.KumarRanganAlgorithm;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;

/**
 * Compares two PSML fragments and writes them combined: text only in the newer one in
 * {@code <diff:ins>}, text only in the older one in {@code <diff:del>}, and elements on one side
 * only marked with {@code diff:insert="true"} or {@code diff:delete="true"}.
 */
public final class PSMLDiffer {

  private static final String DIFF_NS = "https://www.obvavik.org/diffx";

  private final int maxEvents;
  private @Nullable LexicalNormalizer normalizer = null;

  /**
   * @param maxEvents the most work allowed for one diff (see {@link KumarRanganAlgorithm#setThreshold})
   */
  public PSMLDiffer(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * @param normalizer how words are compared; text is then split into words, spaces and punctuation
   */
  public void setTextNormalizer(LexicalNormalizer normalizer) {
    this.normalizer = normalizer;
  }

  /**
   * Writes the combined diff of two PSML fragments, as XML with no declaration.
   *
   * @param newer the newer fragment
   * @param older the older fragment
   * @param out   where the diff goes
   * @return what the diff found
   * @throws IOException   if reading or writing fails
   * @throws DiffException if a fragment cannot be parsed or the diff is too large
   */
  public DiffReport diffWithReport(Reader newer, Reader older, Writer out) throws IOException, DiffException {
    SAXLoader loader = new SAXLoader();
    if (this.normalizer != null) loader.setTextTokenizer(new LexicalTokenizer(this.normalizer));
    PSMLWhiteSpaceStripper stripper = new PSMLWhiteSpaceStripper();
    Sequence from = stripper.process(loader.load(read(older)));
    Sequence to = stripper.process(loader.load(read(newer)));
    int[] fm = new int[from.size()];
    int[] tm = new int[to.size()];
    Arrays.fill(fm, -1);
    Arrays.fill(tm, -1);
    int[] ij = new int[2];
    KumarRanganAlgorithm<XMLToken> algorithm = new KumarRanganAlgorithm<>();
    algorithm.setThreshold(this.maxEvents);
    algorithm.diff(from, to, (operator, token) -> {
      if (operator == Operator.MATCH) {
        fm[ij[0]] = ij[1];
        tm[ij[1]] = ij[0];
      }
      if (operator != Operator.INS) ij[0]++;
      if (operator != Operator.DEL) ij[1]++;
    });
    balance(from, to, fm, tm);
    return new DiffReport(new Output(out, from, to, fm, tm).write());
  }

  private static String read(Reader reader) throws IOException {
    StringWriter s = new StringWriter();
    reader.transferTo(s);
    return s.toString();
  }

  /**
   * Keeps a matched element only if its start and end tags match together, and a matched token
   * only if the elements holding it match together (or neither has one); other matches become a
   * deletion and an insertion.
   */
  private static void balance(Sequence from, Sequence to, int[] fm, int[] tm) {
    int[] fp = pairs(from);
    int[] tp = pairs(to);
    for (int i = 0; i < fm.length; i++) {
      int j = fm[i];
      if (j >= 0 && from.get(i).getType() != XMLTokenType.TEXT && fm[fp[i]] != tp[j]) {
        fm[i] = -1;
        tm[j] = -1;
      }
    }
    int[] fparents = parents(from);
    int[] tparents = parents(to);
    for (int i = 0; i < fm.length; i++) {
      int j = fm[i];
      if (j < 0 || (fparents[i] < 0 ? tparents[j] < 0 : fm[fparents[i]] == tparents[j])) continue;
      fm[i] = -1;
      tm[j] = -1;
      if (from.get(i).getType() == XMLTokenType.START_ELEMENT) {
        fm[fp[i]] = -1;
        tm[tp[j]] = -1;
      }
    }
  }

  /**
   * @return for each token: the index of the start tag of the element holding it (for an attribute,
   *         its own element), -1 outside any element
   */
  private static int[] parents(Sequence tokens) {
    int[] parents = new int[tokens.size()];
    Deque<Integer> starts = new ArrayDeque<>();
    for (int i = 0; i < parents.length; i++) {
      if (tokens.get(i).getType() == XMLTokenType.END_ELEMENT) starts.pop();
      parents[i] = starts.isEmpty() ? -1 : starts.element();
      if (tokens.get(i).getType() == XMLTokenType.START_ELEMENT) starts.push(i);
    }
    return parents;
  }

  /**
   * @return for each token: the index of the end tag of a start tag, of the start tag of an end tag
   *         or of an attribute, and -1 for text
   */
  private static int[] pairs(Sequence tokens) {
    int[] pairs = new int[tokens.size()];
    Deque<Integer> starts = new ArrayDeque<>();
    for (int i = 0; i < pairs.length; i++) {
      switch (tokens.get(i).getType()) {
        case START_ELEMENT -> starts.push(i);
        case ATTRIBUTE -> pairs[i] = starts.element();
        case END_ELEMENT -> {
          int s = starts.pop();
          pairs[s] = i;
          pairs[i] = s;
        }
        case TEXT -> pairs[i] = -1;
      }
    }
    return pairs;
  }

  /** An element written and still open. */
  private record Open(Operator operator, XMLToken start, List<XMLToken> attributes) {
  }

  /** Merges both sequences into one XML output following the matches. */
  private static final class Output {

    private final XMLWriter xml;
    private final Sequence from;
    private final Sequence to;
    private final int[] fm;
    private final int[] tm;
    private final NamespaceSet namespaces = NamespaceSet.noNamespace();
    private final Deque<Open> open = new ArrayDeque<>();
    private @Nullable Operator text = null;
    private boolean changes = false;

    Output(Writer out, Sequence from, Sequence to, int[] fm, int[] tm) {
      this.xml = new XMLWriterNSImpl(out);
      this.from = from;
      this.to = to;
      this.fm = fm;
      this.tm = tm;
      this.namespaces.add(new Namespace(DIFF_NS, "diff"));
      this.namespaces.add(to.getNamespaces());
      this.namespaces.add(from.getNamespaces());
    }

    /** @return whether anything was inserted or deleted */
    boolean write() throws IOException {
      int i = 0;
      int j = 0;
      while (i < this.fm.length || j < this.tm.length) {
        boolean del = i < this.fm.length && this.fm[i] < 0;
        boolean ins = j < this.tm.length && this.tm[j] < 0;
        // Close an inserted element before a deleted one opened earlier, so that neither is split
        if (del && ins && this.from.get(i).getType() == XMLTokenType.END_ELEMENT
            && this.to.get(j).getType() == XMLTokenType.END_ELEMENT
            && !this.open.isEmpty() && this.open.element().operator() == Operator.INS) {
          del = false;
        }
        if (del) {
          token(Operator.DEL, this.from.get(i), this.from, i++);
        } else if (ins) {
          token(Operator.INS, this.to.get(j), this.to, j++);
        } else {
          token(Operator.MATCH, this.to.get(j), this.to, j++);
          i++;
        }
      }
      closeText();
      this.xml.flush();
      return this.changes;
    }

    private void token(Operator operator, XMLToken token, Sequence side, int index) throws IOException {
      if (operator != Operator.MATCH) this.changes = true;
      switch (token.getType()) {
        case ATTRIBUTE -> { /* written with their element */ }
        case TEXT -> {
          if (this.text != operator) {
            closeText();
            if (operator != Operator.MATCH) this.xml.openElement(DIFF_NS, operator == Operator.INS ? "ins" : "del", true);
            this.text = operator;
          }
          token.toXML(this.xml);
        }
        case START_ELEMENT -> {
          closeText();
          List<XMLToken> attributes = new ArrayList<>();
          for (int k = index + 1; k < side.size() && side.get(k).getType() == XMLTokenType.ATTRIBUTE; k++) {
            attributes.add(side.get(k));
          }
          start(new Open(operator, token, attributes));
        }
        case END_ELEMENT -> {
          closeText();
          end(operator);
        }
      }
    }

    private void start(Open element) throws IOException {
      if (this.open.isEmpty()) {
        for (Namespace ns : this.namespaces) {
          if (!ns.getUri().isEmpty()) this.xml.setPrefixMapping(ns.getUri(), ns.getPrefix());
        }
      }
      element.start().toXML(this.xml);
      if (element.operator() == Operator.INS) this.xml.attribute(DIFF_NS, "insert", "true");
      if (element.operator() == Operator.DEL) this.xml.attribute(DIFF_NS, "delete", "true");
      for (XMLToken attribute : element.attributes()) attribute.toXML(this.xml);
      this.open.push(element);
    }

    /** Closes the innermost element of that side, splitting the elements of the other side inside it. */
    private void end(Operator operator) throws IOException {
      Deque<Open> inside = new ArrayDeque<>();
      while (this.open.size() > 1 && this.open.element().operator() != operator
          && this.open.element().operator() != Operator.MATCH) {
        inside.push(this.open.pop());
        this.xml.closeElement();
      }
      this.open.pop();
      this.xml.closeElement();
      for (Open element : inside) start(element);
    }

    private void closeText() throws IOException {
      if (this.text == Operator.INS || this.text == Operator.DEL) this.xml.closeElement();
      this.text = null;
    }
  }
}

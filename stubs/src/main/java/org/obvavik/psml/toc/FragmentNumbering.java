// Small replacement for the outside library org.obvavik.psml, written from the project's callers.
package org.obvavik.psml.toc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.DocumentTree.Kind;
import org.obvavik.psml.toc.DocumentTree.Part;

/**
 * The numbers of the documents, headings and paras of a publication.
 *
 * <p>The publication is walked from the root document (level 1), embedded documents where their
 * xref is. A heading of level n in a document at level d is at level d+n-1 (plus the levels of the
 * transclusions it sits in); a numbered para is at d+indent-1, or one indent below the last
 * heading when it has no indent or paras are relative to headings. Each numbered item counts at
 * its level and resets the levels below. A document that embeds itself again is skipped.
 */
public final class FragmentNumbering implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final int MAX_LEVEL = 32;

  private static final Pattern FORMAT = Pattern.compile("\\[(\\d{1,2})(?::([aAiI]))?]");

  /**
   * The number of a document, heading or para.
   */
  public static final class Prefix implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The number as written, for example "1.2.". */
    public final String value;

    /** The level in the publication. */
    public final int level;

    /** The number of the level above, for example "1", or null at the first numbered level. */
    public final @Nullable String parentNumber;

    Prefix(String value, int level, @Nullable String parentNumber) {
      this.value = value;
      this.level = level;
      this.parentNumber = parentNumber;
    }
  }

  private final HashMap<String, Prefix> prefixes = new HashMap<>();

  private final transient int[] counters = new int[MAX_LEVEL + 1];

  /**
   * Numbers the publication.
   *
   * @param tree the publication tree
   * @param config the numbering formats and para level setting
   */
  public FragmentNumbering(PublicationTree tree, PublicationConfig config) {
    walk(tree, config, tree.root(), 1, new HashSet<>(), new HashMap<>());
  }

  private void walk(PublicationTree tree, PublicationConfig config, DocumentTree doc, int docLevel, Set<Long> path,
      Map<Long, Integer> occurrences) {
    if (!path.add(doc.id())) return;
    String key = doc.id() + ":" + occurrences.merge(doc.id(), 1, Integer::sum);
    Map<String, Integer> own = new HashMap<>();
    Map<String, Integer> all = new HashMap<>();
    int headingLevel = docLevel;
    boolean first = true;
    for (Part p : doc.parts()) {
      if (p.kind() == Kind.EMBED) {
        DocumentTree child = tree.tree(p.target());
        if (child != null) walk(tree, config, child, docLevel + p.level(), path, occurrences);
        first = false;
        continue;
      }
      int allIndex = all.merge(p.fragment(), 1, Integer::sum);
      int ownIndex = p.transcluded() ? 0 : own.merge(p.fragment(), 1, Integer::sum);
      int level;
      if (p.kind() == Kind.HEADING) {
        level = docLevel + p.level() + p.offset() - 1;
        headingLevel = level;
      } else if (p.level() == 0 || config.getParaLevelRelativeTo() == PublicationConfig.LevelRelativeTo.HEADING) {
        level = headingLevel + Math.max(1, p.level());
      } else {
        level = docLevel + Math.max(1, p.level()) + p.offset() - 1;
      }
      if (p.numbered()) {
        Prefix prefix = number(config, Math.max(1, Math.min(MAX_LEVEL, level)));
        if (!p.transcluded()) this.prefixes.put(key + ":" + p.fragment() + ":" + ownIndex, prefix);
        this.prefixes.put("t:" + key + ":" + p.fragment() + ":" + allIndex, prefix);
        if (first && doc.collapsed() && p.kind() == Kind.HEADING && !p.transcluded()) this.prefixes.put(key, prefix);
      }
      if (!p.transcluded()) first = false;
    }
    path.remove(doc.id());
  }

  private Prefix number(PublicationConfig config, int level) {
    this.counters[level]++;
    for (int l = level + 1; l <= MAX_LEVEL; l++) this.counters[l] = 0;
    int from = 1;
    while (from < level && this.counters[from] == 0) from++;
    String format = config.getNumberFormat(level);
    String value;
    if (format == null) {
      value = join(from, level) + ".";
    } else {
      Matcher m = FORMAT.matcher(format);
      StringBuilder out = new StringBuilder();
      while (m.find()) {
        int l = Integer.parseInt(m.group(1));
        m.appendReplacement(out, Matcher.quoteReplacement(format(l <= MAX_LEVEL ? this.counters[l] : 0, m.group(2))));
      }
      value = m.appendTail(out).toString();
    }
    return new Prefix(value, level, from < level ? join(from, level - 1) : null);
  }

  private String join(int from, int to) {
    StringBuilder out = new StringBuilder();
    for (int l = from; l <= to; l++) out.append(l > from ? "." : "").append(this.counters[l]);
    return out.toString();
  }

  private static String format(int n, @Nullable String type) {
    if (type == null || n <= 0) return Integer.toString(n);
    if (type.equalsIgnoreCase("a")) {
      StringBuilder letters = new StringBuilder();
      for (int k = n; k > 0; k = (k - 1) / 26) letters.insert(0, (char) ('a' + (k - 1) % 26));
      return type.equals("A") ? letters.toString().toUpperCase(Locale.ROOT) : letters.toString();
    }
    String[] symbols = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
    int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    StringBuilder roman = new StringBuilder();
    int k = n;
    for (int i = 0; i < values.length; i++) {
      for (; k >= values[i]; k -= values[i]) roman.append(symbols[i]);
    }
    return type.equals("I") ? roman.toString().toUpperCase(Locale.ROOT) : roman.toString();
  }

  /**
   * @param uriid the document
   * @param position the occurrence of the document in the publication, from 1
   * @return the document's own number, or null if that occurrence is not numbered
   */
  public @Nullable Prefix getPrefix(long uriid, int position) {
    return this.prefixes.get(uriid + ":" + position);
  }

  /**
   * @param index the heading or para in the fragment, from 1, transcluded content left out
   * @return the number of that heading or para, or null if not numbered
   */
  public @Nullable Prefix getPrefix(long uriid, int position, String fragment, int index) {
    return this.prefixes.get(uriid + ":" + position + ":" + fragment + ":" + index);
  }

  /**
   * @param index the heading or para in the fragment, from 1, transcluded content counted
   * @return the number of that heading or para, or null if not numbered
   */
  public @Nullable Prefix getTranscludedPrefix(long uriid, int position, String fragment, int index) {
    return this.prefixes.get("t:" + uriid + ":" + position + ":" + fragment + ":" + index);
  }
}

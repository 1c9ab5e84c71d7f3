// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
package org.obvavik.psml.diff;

import java.text.Normalizer;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Computes the comparison key of a piece of text, with the ignored features neutralised.
 */
public final class LexicalNormalizer {

  private static final Pattern SPACES = Pattern.compile("\\s+");
  private static final Pattern MARKS = Pattern.compile("\\p{M}+");
  private static final Pattern PUNCTUATION = Pattern.compile("\\p{P}+");

  private final Set<NormalizationFeature> ignored;

  private LexicalNormalizer(Set<NormalizationFeature> ignored) {
    this.ignored = ignored;
  }

  /**
   * @param ignored the features that the comparison ignores
   * @return a normalizer for them
   */
  public static LexicalNormalizer of(Set<NormalizationFeature> ignored) {
    Set<NormalizationFeature> features = EnumSet.noneOf(NormalizationFeature.class);
    features.addAll(ignored);
    return new LexicalNormalizer(features);
  }

  /**
   * @param text a word, whitespace or punctuation
   * @return the key that the text is compared by
   */
  public String normalize(String text) {
    String key = text;
    if (this.ignored.contains(NormalizationFeature.WHITESPACE)) key = SPACES.matcher(key).replaceAll(" ");
    if (this.ignored.contains(NormalizationFeature.CASE)) key = key.toLowerCase(Locale.ROOT);
    if (this.ignored.contains(NormalizationFeature.DIACRITICS)) {
      key = MARKS.matcher(Normalizer.normalize(key, Normalizer.Form.NFD)).replaceAll("");
    }
    if (this.ignored.contains(NormalizationFeature.PUNCTUATION)) key = PUNCTUATION.matcher(key).replaceAll("");
    return key;
  }
}

// Small replacement for the outside library org.obvavik.psml (package psml.diff), written from the project's callers.
package org.obvavik.psml.diff;

/**
 * Differences in text that a comparison may ignore.
 */
public enum NormalizationFeature {
  /** Upper and lower case. */
  CASE,
  /** Accents and other combining marks. */
  DIACRITICS,
  /** Punctuation characters. */
  PUNCTUATION,
  /** The kind and length of whitespace runs. */
  WHITESPACE
}

/*
 * Ranking strategies, each with a lowercase hyphenated value such as "doc-topk-mean". of reverses
 * that mapping and throws IllegalArgumentException for an unknown name.
 */
package com.obvavik.ai.search;

public enum RankingMode {
  NONE,
  DOC_MAX_CHUNK,
  DOC_TOPK_MEAN,
  DOC_SOFTMAX_POOL;

  final String value;

  RankingMode() {
    this.value = name().toLowerCase().replace('_', '-');
  }

  public String value() {
    return this.value;
  }

  public static RankingMode of(String value) {
    return RankingMode.valueOf(value.toUpperCase().replace('-', '_'));
  }
}

package com.obvavik.ai.embedding.store;

/**
 * The status and size of a collection of the vector store.
 *
 * @param status      the status in lower case, for example "green"
 * @param pointsCount the number of points
 */
public record VectorCollectionInfo(String status, long pointsCount) {

  /** The status could not be read. */
  public static final VectorCollectionInfo UNKNOWN = new VectorCollectionInfo("unknown", 0);
}

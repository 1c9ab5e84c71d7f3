package com.obvavik.ai.embedding.store;

import org.jspecify.annotations.Nullable;

/**
 * A filter on the payload of embeddings: every criterion that is set must match; with none set,
 * everything matches.
 *
 * @param groupId   the "group_id"
 * @param uriId     the "uriid"
 * @param docType   the "doc_type"
 * @param mediaType the "mediatype"
 */
public record EmbeddingFilter(@Nullable Long groupId, @Nullable Long uriId, @Nullable String docType, @Nullable String mediaType) {

  /** Matches every embedding. */
  public static final EmbeddingFilter ALL = new EmbeddingFilter(null, null, null, null);
}

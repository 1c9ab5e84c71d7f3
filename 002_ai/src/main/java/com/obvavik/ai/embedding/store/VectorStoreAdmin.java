package com.obvavik.ai.embedding.store;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.search.EmbeddingHit;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Administration and reporting of the collections of a vector store.
 */
public interface VectorStoreAdmin {

  /** Creates the collection (and its indexes) if it does not exist. */
  void ensureCollectionExists(EmbeddingCollection collection, EmbeddingConfig config) throws EmbeddingException;

  boolean checkCollectionExists(EmbeddingCollection collection) throws EmbeddingException;

  /**
   * Removes the collection with all of its embeddings; the Qdrant test calls it afterwards to drop
   * the image collection it made.
   */
  void deleteCollection(EmbeddingCollection collection) throws EmbeddingException;

  /** @return the number of embeddings per group name */
  Map<String, Long> facetsByGroupName(EmbeddingCollection collection);

  /** @return the number of matching embeddings per value of the payload field */
  Map<String, Long> facets(EmbeddingCollection collection, String field, EmbeddingFilter filter);

  /** @return a page of the embeddings of the group and URI (null for any) */
  List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, @Nullable Long groupId, @Nullable Long uriId, int offset, int limit);

  /** @return a page of the matching embeddings */
  List<EmbeddingHit> listEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter, int offset, int limit);

  /** @return the number of matching embeddings */
  long countEmbeddings(EmbeddingCollection collection, EmbeddingFilter filter);

  /** @return the status of each configured collection */
  Map<EmbeddingCollection, VectorCollectionInfo> collectionInfo(AIConfig config);

}

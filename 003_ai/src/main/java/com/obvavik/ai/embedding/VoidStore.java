/*
 * Provides an EmbeddingStore that keeps nothing: adds return fresh random ids without storing
 * anything, removals do nothing, and searches report no matches. It can be used where a store is
 * required but no storage is wanted.
 */
package com.obvavik.ai.embedding;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;

import java.util.Collection;
import java.util.List;

/**
 * An embedding store that discards everything it is given and always returns empty results.
 */
public final class VoidStore<T> implements EmbeddingStore<T> {

  public String add(Embedding embedding) {
    return Utils.randomUUID();
  }

  public void add(String id, Embedding embedding) {
  }

  @Override
  public String add(Embedding embedding, T embedded) {
    return Utils.randomUUID();
  }

  /**
   * Returns one new random id per embedding, so the count matches the input, but the ids can never
   * be found or removed afterwards.
   */
  public List<String> addAll(List<Embedding> embeddings) {
    return embeddings.stream().map(e -> Utils.randomUUID()).toList();
  }

  @Override
  public void addAll(List<String> ids, List<Embedding> embeddings, List<T> embedded) {
  }

  public void removeAll(Collection<String> ids) {
  }

  @Override
  public void removeAll(Filter filter) {
  }

  @Override
  public void removeAll() {
  }

  public EmbeddingSearchResult<T> search(EmbeddingSearchRequest embeddingSearchRequest) {
    return new EmbeddingSearchResult<>(List.of());
  }

  /**
   * JsonIgnore keeps size and isEmpty out of Jackson serialization of the store.
   */
  @JsonIgnore
  public int size() {
    return 0;
  }

  @JsonIgnore
  public boolean isEmpty() {
    return true;
  }
}

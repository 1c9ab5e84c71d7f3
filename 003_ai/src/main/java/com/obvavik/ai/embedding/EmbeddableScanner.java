package com.obvavik.ai.embedding;

import java.util.List;

/**
 * Returns references to documents/fragments that are available for embedding.
 *
 */
public interface EmbeddableScanner<T extends Embeddable> {

  /**
   * Returns the references found for embedding. Scanning failures are reported as
   * EmbeddingException.
   */
  List<T> scan() throws EmbeddingException;

}

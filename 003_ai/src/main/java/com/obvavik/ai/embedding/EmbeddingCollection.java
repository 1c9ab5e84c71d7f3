package com.obvavik.ai.embedding;

import com.obvavik.ai.config.Modality;
import com.obvavik.common.properties.GlobalSettings;

/**
 * Represents different types of embedding collections.
 *
 */
public enum EmbeddingCollection {

  /**
   * For document text embeddings, aka "knowledge base".
   */
  DOCUMENTS(Modality.TEXT),
  /**
   * For image embeddings.
   */
  IMAGES(Modality.IMAGE),
  /**
   * For the manifest (not a proper embedding collection).
   */
  MANIFEST(Modality.NONE);

  private final Modality modality;

  /**
   * @param modality the modality used for this collection
   */
  EmbeddingCollection(Modality modality) {
    this.modality = modality;
  }

  /**
   * @return the modality used for this collection
   */
  public Modality modality() {
    return this.modality;
  }

  /**
   * @return the collection ID of this type for the current website
   */
  public String toId() {
    String website = GlobalSettings.getWebsiteAddress();
    return EmbeddingCollection.toId(website, this);
  }

  /**
   * @param website the website to use the collection for
   * @param collection the collection type
   *
   * @return a collection ID to use for the given website and embedding collection type
   */
  public static String toId(String website, EmbeddingCollection collection) {
    // Reverses the dot-separated host parts and appends the collection name. For example,
    // "ai.example.com" with DOCUMENTS gives "com_example_ai_documents".
    String[] parts = website.split("\\.");
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      id.append(parts[parts.length - i - 1]).append('_');
    }
    // toLowerCase() uses the default locale.
    id.append(collection.name().toLowerCase());
    return id.toString();
  }

}

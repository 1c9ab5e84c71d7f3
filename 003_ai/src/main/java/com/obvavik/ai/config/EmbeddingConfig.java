package com.obvavik.ai.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

/**
 * The model that embeds one modality. A blank provider or model means no embedding model.
 *
 * @param modality  the content modality
 * @param provider  the name of the provider entry
 * @param model     the model ID at the provider
 * @param dimension the size of the vectors (Qdrant collection size, Titan "dimensions")
 */
public record EmbeddingConfig(Modality modality, String provider, String model, int dimension) implements UniversallyPrintable {

  /**
   * @return whether both a provider and a model are set
   */
  public boolean isConfigured() {
    return !this.provider.isBlank() && !this.model.isBlank();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("embedding");
    out.field("modality", this.modality.toString());
    out.field("provider", this.provider);
    out.field("model", this.model);
    out.field("dimension", this.dimension);
    out.endObject();
  }
}

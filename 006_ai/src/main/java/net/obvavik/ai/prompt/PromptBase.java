package net.obvavik.ai.prompt;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Defaults give a usable prompt without setup: a timestamp ID, type "sample", temperature 0, 1000
 * tokens and owner "public".
 */
public class PromptBase {

  /**
   * Unique identifier of the prompt. Generated ID are timestamp.
   */
  protected String id = Instant.now().toString();

  /**
   * Type of prompt being recorded.
   */
  protected String type = "sample";

  /**
   * Temperature setting for the generative model (0 to 1).
   */
  protected double temperature = 0.0;

  /**
   * Maximum number of tokens for the model's response.
   */
  protected int maxTokens = 1000;

  /**
   * Owner of this sample. `public` if not for a specific user.
   */
  protected String owner = "public";

  /**
   * (Optional) The model if specific.
   */
  protected @Nullable String model = null;

  public String getId() {
    return this.id;
  }

  public int getMaxTokens() {
    return this.maxTokens;
  }

  public @Nullable String getModel() {
    return this.model;
  }

  public String getOwner() {
    return this.owner;
  }

  public double getTemperature() {
    return this.temperature;
  }

  public String getType() {
    return this.type;
  }

  /**
   * Replaces the timestamp ID; nothing here checks that the new ID is unique.
   */
  public void setId(String id) {
    this.id = id;
  }

  public void setMaxTokens(int maxTokens) {
    this.maxTokens = maxTokens;
  }

  public void setModel(@Nullable String model) {
    this.model = model;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * Only the range 0 to 1 inclusive is accepted; the other setters do no checking at all.
   */
  public void setTemperature(double temperature) throws IllegalArgumentException {
    // A NaN temperature fails both comparisons and is stored as is.
    if (temperature < 0 || temperature > 1)
      throw new IllegalArgumentException("Temperature must be between 0 and 1");

    this.temperature = temperature;
  }

  public void setType(String type) {
    this.type = type;
  }

}

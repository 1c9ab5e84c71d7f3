/*
 * Implements the langchain4j EmbeddingModel by posting each text segment to the Bedrock runtime
 * invoke endpoint for the configured model and parsing the embedding array from the reply. The
 * model id and requested dimension come from EmbeddingConfig, while LiteAwsConfig supplies the
 * region and builds the single LiteAwsClient made in the constructor. Batch embedding sends one
 * request per segment in order, and every failure surfaces as an unchecked exception.
 */
package com.obvavik.ai.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.config.EmbeddingConfig;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

/**
 * TitanEmbeddingModel is an implementation of the {@link EmbeddingModel} interface that bridges
 * to the AWS Bedrock service for generating embeddings using Amazon Titan. It facilitates both
 * single segment and batch embedding generation by invoking the Bedrock API.
 */
public final class TitanEmbeddingModel implements EmbeddingModel {

  private final LiteAwsConfig awsConfig;
  private final EmbeddingConfig embeddingConfig;
  private final LiteAwsClient client;
  private final ObjectMapper mapper = new ObjectMapper();

  public TitanEmbeddingModel(LiteAwsConfig awsConfig, EmbeddingConfig embeddingConfig) {
    this.awsConfig = Objects.requireNonNull(awsConfig, "awsConfig");
    this.embeddingConfig = Objects.requireNonNull(embeddingConfig, "embeddingConfig");
    this.client = new LiteAwsClient(awsConfig);
  }

  /**
   * Taken from configuration, not measured from responses; generateEmbedding checks response
   * lengths against it only when it is positive.
   */
  @Override
  public int dimension() {
    return embeddingConfig.dimension();
  }

  public String modelName() {
    return embeddingConfig.model();
  }

  @Override
  public Response<Embedding> embed(TextSegment textSegment) {
    Objects.requireNonNull(textSegment, "textSegment");
    try {
      AwsService bedrockRuntime = AwsServices.newBedrockRuntime(awsConfig.region());
      Embedding embedding = generateEmbedding(textSegment, dimension(), bedrockRuntime, modelName());
      return Response.from(embedding);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to generate embedding using model " + modelName(), e);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to generate embedding using model " + modelName(), e);
    }
  }

  @Override
  public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
    Objects.requireNonNull(textSegments, "textSegments");
    try {
      AwsService bedrockRuntime = AwsServices.newBedrockRuntime(awsConfig.region());
      List<Embedding> embeddings = new ArrayList<>(textSegments.size());
      for (TextSegment segment : textSegments) {
        embeddings.add(generateEmbedding(segment, dimension(), bedrockRuntime, modelName()));
      }
      return Response.from(embeddings);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to generate embeddings using model " + modelName(), e);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to generate embeddings using model " + modelName(), e);
    }
  }

  /**
   * Sends a JSON body with inputText and dimensions; for text "hi" and dimension 256 that is
   * {"inputText":"hi","dimensions":256}. The model id is URI-encoded into the path
   * /model/{id}/invoke.
   */
  private Embedding generateEmbedding(TextSegment segment, int dimension, AwsService bedrockRuntime, String modelId) throws IOException {
    ObjectNode body = mapper.createObjectNode();
    body.put("inputText", segment.text());
    body.put("dimensions", dimension);
    String jsonBody = mapper.writeValueAsString(body);

    Payload payload = new Payload("application/json", jsonBody);
    LiteAwsRequest request = LiteAwsRequest
            .newPostRequest(bedrockRuntime, "/model/" + Utils.uriEncode(modelId, false) + "/invoke", payload)
            .withHeader("Accept", "application/json");

    LiteAwsResponse response = client.fetch(request);
    // Only status 200 counts as success; the response body goes into the message so the service's
    // error text is kept.
    if (response.statusCode() != 200) {
      throw new IllegalStateException("Failed to generate embedding. HTTP " + response.statusCode() + ": " + response.bodyAsString());
    }

    JsonNode root = mapper.readTree(response.bodyAsString());
    JsonNode embeddingNode = root.path("embedding");
    if (!embeddingNode.isArray()) {
      throw new IllegalStateException("Bedrock response does not contain a valid 'embedding' array");
    }

    // Convert to float[]
    float[] vector = new float[embeddingNode.size()];
    for (int i = 0; i < embeddingNode.size(); i++) {
      vector[i] = embeddingNode.get(i).floatValue();
    }

    // A non-positive dimension skips this check, so a vector of any length returned by the service
    // is accepted.
    if (dimension > 0 && vector.length != dimension) {
      throw new IllegalStateException("Unexpected embedding dimension: expected " + dimension + " but got " + vector.length);
    }

    return new Embedding(vector);
  }

}

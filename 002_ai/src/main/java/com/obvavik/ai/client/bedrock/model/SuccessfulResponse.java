package com.obvavik.ai.client.bedrock.model;

/**
 * Marks the body of a successful response, as opposed to an {@link ErrorResponse}.
 */
public interface SuccessfulResponse {
}

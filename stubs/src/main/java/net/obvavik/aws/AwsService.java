// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

/**
 * An AWS service endpoint.
 *
 * @param host        The host name, for example "bedrock-runtime.us-east-1.amazonaws.com".
 * @param signingName The service name used in the signature, for example "bedrock".
 * @param region      The region used in the signature.
 */
public record AwsService(String host, String signingName, String region) {
}

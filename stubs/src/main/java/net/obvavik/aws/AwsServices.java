// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

/**
 * Factory for the AWS services used.
 */
public final class AwsServices {

  private AwsServices() {
  }

  /**
   * @param region The AWS region.
   *
   * @return The Bedrock Runtime service in that region.
   */
  public static AwsService newBedrockRuntime(String region) {
    return new AwsService("bedrock-runtime." + region + ".amazonaws.com", "bedrock", region);
  }

}

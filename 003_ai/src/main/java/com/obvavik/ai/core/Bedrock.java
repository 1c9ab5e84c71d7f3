package com.obvavik.ai.core;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProviderConfig;

import net.obvavik.aws.LiteAwsConfig;

/**
 * Static helpers for the "bedrock" provider: builds AWS settings from the AI configuration and
 * maps inference profile ids to model ids.
 */
public final class Bedrock {

  private Bedrock() {
  }

  /**
   * Reads the "bedrock" provider entry from the shared AI configuration; throws if no such
   * provider is configured.
   */
  public static LiteAwsConfig getAwsConfig() throws IntelligenceConfigException {
    ProviderConfig config = AIConfig.getInstance().getProvider("bedrock");
    if (config == null) {
      throw new IntelligenceConfigException("No provider found for bedrock in AI configuration");
    }
    return getAwsConfig(config);
  }

  /**
   * All four properties are required: an empty or absent value fails with the name of the first
   * missing one, checked in the order region, key id, secret, account id.
   */
  public static LiteAwsConfig getAwsConfig(ProviderConfig config) throws IntelligenceConfigException {
    String awsRegion = config.getProperty("region", "");
    String awsAccessKeyId = config.getProperty("access-key-id", "");
    String awsSecretAccessKey = config.getProperty("secret-access-key", "");
    String awsAccountId = config.getProperty("account-id", "");
    if (awsRegion.isEmpty()) {
      throw new IntelligenceConfigException("Missing AWS region");
    }
    if (awsAccessKeyId.isEmpty()) {
      throw new IntelligenceConfigException("Missing AWS access key ID");
    }
    if (awsSecretAccessKey.isEmpty()) {
      throw new IntelligenceConfigException("Missing AWS secret access key");
    }
    if (awsAccountId.isEmpty()) {
      throw new IntelligenceConfigException("Missing AWS account ID");
    }
    return LiteAwsConfig.forRegion(awsRegion).withCredentials(awsAccessKeyId, awsSecretAccessKey).withAccountId(awsAccountId).withEndpoint(config.getProperty("endpoint", ""));
  }

  /**
   * Translates the model or inference profile identifier into the model identifier required by the bedrock API.
   *
   * <p>An inference profile identifier starts with a region-prefix (e.g., `au`) followed by a dot;
   * the model identifier is obtained by dropping that prefix.
   *
   * @param inferenceProfileId the identifier (can be an inference profile id)
   * @return the model id for the API
   */
  public static String toModelId(String inferenceProfileId) {
    // A dot at position 0 gives dotIndex 0 and is not treated as a prefix, so ".x" is returned
    // unchanged.
    int dotIndex = inferenceProfileId.indexOf('.');
    if (dotIndex > 0) {
      String prefix = inferenceProfileId.substring(0, dotIndex);
      // Only known region prefixes are dropped, e.g. "eu.vendor.model" becomes "vendor.model"
      // while "vendor.model" is returned as is.
      if (isRegionPrefix(prefix)) {
        return inferenceProfileId.substring(dotIndex + 1);
      }
    }
    return inferenceProfileId;
  }

  /**
   * Exact, case-sensitive match against a fixed list; "EU" is not a prefix.
   */
  private static boolean isRegionPrefix(String prefix) {
    return switch (prefix) {
      case "global", "apac", "au", "eu", "ca", "jp", "us", "us-gov" -> true;
      default -> false;
    };
  }

}

// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import org.jspecify.annotations.Nullable;

/**
 * Immutable AWS settings: region, credentials and an optional endpoint base URL that replaces
 * <code>https://&lt;service host&gt;</code> (for example <code>http://localhost:4566</code>).
 */
public final class LiteAwsConfig {

  private final String region;
  private final String accessKeyId;
  private final String secretKey;
  private final @Nullable String endpoint;

  private LiteAwsConfig(String region, String accessKeyId, String secretKey, @Nullable String endpoint) {
    this.region = region;
    this.accessKeyId = accessKeyId;
    this.secretKey = secretKey;
    this.endpoint = endpoint;
  }

  /**
   * @param region The AWS region, for example "us-east-1".
   *
   * @return A configuration for that region, without credentials.
   */
  public static LiteAwsConfig forRegion(String region) {
    return new LiteAwsConfig(region, "", "", null);
  }

  /**
   * @return A copy with these credentials.
   */
  public LiteAwsConfig withCredentials(String accessKeyId, String secretKey) {
    return new LiteAwsConfig(this.region, accessKeyId, secretKey, this.endpoint);
  }

  /**
   * @return This configuration: the account ID takes no part in the requests that are signed.
   */
  public LiteAwsConfig withAccountId(String accountId) {
    return this;
  }

  /**
   * @param endpoint The base URL to send requests to instead of the service host; null or "" for AWS.
   *
   * @return A copy with this endpoint.
   */
  public LiteAwsConfig withEndpoint(@Nullable String endpoint) {
    String base = endpoint == null || endpoint.isBlank() ? null : endpoint.trim().replaceAll("/+$", "");
    return new LiteAwsConfig(this.region, this.accessKeyId, this.secretKey, base);
  }

  public String region() {
    return this.region;
  }

  public String accessKeyId() {
    return this.accessKeyId;
  }

  public String secretKey() {
    return this.secretKey;
  }

  public @Nullable String endpoint() {
    return this.endpoint;
  }

}

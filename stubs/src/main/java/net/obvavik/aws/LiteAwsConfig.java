// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import org.jspecify.annotations.Nullable;

/**
 * Immutable AWS settings: region, credentials, account and an optional endpoint base URL that
 * replaces <code>https://&lt;service host&gt;</code> (for example <code>http://localhost:4566</code>).
 */
public final class LiteAwsConfig {

  private final String region;
  private final String accessKeyId;
  private final String secretKey;
  private final @Nullable String accountId;
  private final @Nullable String endpoint;

  private LiteAwsConfig(String region, String accessKeyId, String secretKey, @Nullable String accountId, @Nullable String endpoint) {
    this.region = region;
    this.accessKeyId = accessKeyId;
    this.secretKey = secretKey;
    this.accountId = accountId;
    this.endpoint = endpoint;
  }

  /**
   * @param region The AWS region, for example "us-east-1".
   *
   * @return A configuration for that region, without credentials.
   */
  public static LiteAwsConfig forRegion(String region) {
    return new LiteAwsConfig(region, "", "", null, null);
  }

  /**
   * @return A copy with these credentials.
   */
  public LiteAwsConfig withCredentials(String accessKeyId, String secretKey) {
    return new LiteAwsConfig(this.region, accessKeyId, secretKey, this.accountId, this.endpoint);
  }

  /**
   * @return A copy with this account ID (kept, not signed).
   */
  public LiteAwsConfig withAccountId(String accountId) {
    return new LiteAwsConfig(this.region, this.accessKeyId, this.secretKey, accountId, this.endpoint);
  }

  /**
   * @param endpoint The base URL to send requests to instead of the service host; null or "" for AWS.
   *
   * @return A copy with this endpoint.
   */
  public LiteAwsConfig withEndpoint(@Nullable String endpoint) {
    String base = endpoint == null || endpoint.isBlank() ? null : endpoint.trim().replaceAll("/+$", "");
    return new LiteAwsConfig(this.region, this.accessKeyId, this.secretKey, this.accountId, base);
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

  public @Nullable String accountId() {
    return this.accountId;
  }

  public @Nullable String endpoint() {
    return this.endpoint;
  }

  @Override
  public String toString() {
    return "LiteAwsConfig{region=" + this.region + ", accessKeyId=" + this.accessKeyId
        + (this.endpoint != null ? ", endpoint=" + this.endpoint : "") + "}";
  }

}

// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import java.util.Map;
import java.util.TreeMap;

/**
 * A request to an AWS service: method, service, encoded path, headers and payload.
 */
public final class LiteAwsRequest {

  private final String method;
  private final AwsService service;
  private final String encodedPath;
  private final Payload payload;
  private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  private LiteAwsRequest(String method, AwsService service, String encodedPath, Payload payload) {
    this.method = method;
    this.service = service;
    this.encodedPath = encodedPath;
    this.payload = payload;
  }

  /**
   * @param service     The service.
   * @param encodedPath The path, already URI-encoded (see {@link Utils#uriEncode(String, boolean)}).
   * @param payload     The body.
   *
   * @return A new POST request.
   */
  public static LiteAwsRequest newPostRequest(AwsService service, String encodedPath, Payload payload) {
    return new LiteAwsRequest("POST", service, encodedPath, payload);
  }

  /**
   * Adds a header, sent and signed.
   *
   * @return this request.
   */
  public LiteAwsRequest withHeader(String name, String value) {
    this.headers.put(name, value);
    return this;
  }

  public String method() {
    return this.method;
  }

  public AwsService service() {
    return this.service;
  }

  public String encodedPath() {
    return this.encodedPath;
  }

  public Payload payload() {
    return this.payload;
  }

  public Map<String, String> headers() {
    return this.headers;
  }

}

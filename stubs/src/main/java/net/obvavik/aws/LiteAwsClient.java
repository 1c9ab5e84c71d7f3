// Small replacement for the outside library net.obvavik.aws, written from the project's callers.
package net.obvavik.aws;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends requests to AWS signed with Signature Version 4, over <code>java.net.http</code>.
 */
public final class LiteAwsClient {

  private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

  private final LiteAwsConfig config;

  private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  /**
   * @param config The region, credentials and optional endpoint.
   */
  public LiteAwsClient(LiteAwsConfig config) {
    this.config = config;
  }

  /**
   * Signs and sends the request. A reply with an error status is returned, not thrown.
   *
   * @param request The request.
   *
   * @return The buffered response.
   *
   * @throws IOException If the request could not be sent or was interrupted.
   */
  public LiteAwsResponse fetch(LiteAwsRequest request) throws IOException {
    AwsService service = request.service();
    String base = this.config.endpoint() != null ? this.config.endpoint() : "https://" + service.host();
    URI uri = URI.create(base + request.encodedPath());
    byte[] body = request.payload().bytes();
    String amzDate = ZonedDateTime.now(ZoneOffset.UTC).format(AMZ_DATE);
    String date = amzDate.substring(0, 8);

    // Headers to sign, lower-case names in order
    Map<String, String> signed = new TreeMap<>();
    request.headers().forEach((name, value) -> signed.put(name.toLowerCase(Locale.ROOT), value.trim()));
    signed.put("content-type", request.payload().contentType());
    signed.put("host", uri.getRawAuthority());
    signed.put("x-amz-date", amzDate);
    String signedHeaders = String.join(";", signed.keySet());

    StringBuilder canonical = new StringBuilder(request.method()).append('\n');
    canonical.append(canonicalURI(uri.getRawPath())).append("\n\n");
    signed.forEach((name, value) -> canonical.append(name).append(':').append(value).append('\n'));
    canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256(body)));

    String scope = date + "/" + service.region() + "/" + service.signingName() + "/aws4_request";
    String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
        + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    byte[] key = hmac(("AWS4" + this.config.secretKey()).getBytes(StandardCharsets.UTF_8), date);
    key = hmac(key, service.region());
    key = hmac(key, service.signingName());
    key = hmac(key, "aws4_request");
    String signature = hex(hmac(key, toSign));

    HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
        .method(request.method(), HttpRequest.BodyPublishers.ofByteArray(body))
        .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + this.config.accessKeyId() + "/" + scope
            + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    // Host is a restricted header: the client sends it from the URI
    signed.forEach((name, value) -> {
      if (!"host".equals(name)) builder.header(name, value);
    });
    try {
      HttpResponse<byte[]> response = this.http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
      return new LiteAwsResponse(response.statusCode(), response.body());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      InterruptedIOException io = new InterruptedIOException("Interrupted while calling " + uri);
      io.initCause(ex);
      throw io;
    }
  }

  /**
   * The canonical URI for services other than S3: each segment of the encoded path is encoded again.
   */
  private static String canonicalURI(String rawPath) {
    if (rawPath.isEmpty()) return "/";
    StringBuilder out = new StringBuilder();
    String[] segments = rawPath.split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      if (i > 0) out.append('/');
      out.append(Utils.uriEncode(segments[i], true));
    }
    return out.toString();
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static byte[] hmac(byte[] key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static String hex(byte[] data) {
    return HexFormat.of().formatHex(data);
  }

}

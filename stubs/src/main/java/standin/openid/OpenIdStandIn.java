// Stand-in for an OpenID identity provider, which can't be had here, written from the project's
// callers (com.obvavik.base.jwt.OpenIdConfiguration, JWKS and KeyLocator).
package standin.openid;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jspecify.annotations.Nullable;

/**
 * A small OpenID identity provider: one HTTPS server on the loopback address serving the discovery
 * document {@code /.well-known/openid-configuration} and the JWKS ({@code /jwks}) of the public
 * keys given to it. Its issuer is {@code https://localhost:<port>}; the ID tokens are made and
 * signed by the test or the person trying, with the private keys.
 *
 * <p>The code fetches keys over HTTPS only, so the server has a self-signed certificate for
 * localhost, made with the JDK's keytool in a PKCS#12 key store (password {@value #PASSWORD}) that
 * the clients take as their trust store.
 */
public final class OpenIdStandIn implements AutoCloseable {

  /** The password of the key store. */
  private static final String PASSWORD = "changeit";

  private final ObjectMapper mapper = new ObjectMapper();

  private final Path keyStore;

  private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();

  private @Nullable HttpsServer server;

  /**
   * @param keyStore the key store of the server's certificate, made if it does not exist
   */
  public OpenIdStandIn(Path keyStore) {
    this.keyStore = keyStore;
  }

  /**
   * Publishes a public key in the JWKS.
   *
   * @param keyId the key ID ("kid") that the tokens' header names
   * @param key   an RSA or EC (P-256, P-384, P-521) public key
   */
  public void addKey(String keyId, PublicKey key) {
    this.keys.put(keyId, key);
  }

  /**
   * Starts the server on the loopback address.
   *
   * @param port the port, 0 for any free port
   * @return the issuer: {@code https://localhost:<port>}
   */
  public synchronized String start(int port) throws IOException, GeneralSecurityException {
    if (this.server != null) throw new IllegalStateException("The OpenID stand-in is already started");
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore(), PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", this::handle);
    https.start();
    this.server = https;
    return issuer();
  }

  /** @return the issuer: {@code https://localhost:<port>} */
  private String issuer() {
    if (this.server == null) throw new IllegalStateException("The OpenID stand-in is not started");
    return "https://localhost:" + this.server.getAddress().getPort();
  }

  /**
   * @return a TLS context that trusts the server's certificate, for clients in this process
   *         (e.g. {@code HttpsURLConnection.setDefaultSSLSocketFactory})
   */
  public SSLContext clientContext() throws IOException, GeneralSecurityException {
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, trust.getTrustManagers(), null);
    return ssl;
  }

  /** Stops the server. */
  @Override
  public synchronized void close() {
    if (this.server != null) this.server.stop(0);
    this.server = null;
  }

  /**
   * Runs the stand-in until the process ends.
   *
   * @param args the port, the key store of its certificate (made if missing), then one or more
   *             public keys as PEM files ("-----BEGIN PUBLIC KEY-----"), each published with its
   *             file name up to the first dot as key ID
   */
  public static void main(String[] args) throws IOException, GeneralSecurityException {
    if (args.length < 3) {
      System.err.println("Usage: OpenIdStandIn <port> <keystore.p12> <public-key.pem>...");
      System.exit(1);
    }
    OpenIdStandIn idp = new OpenIdStandIn(Path.of(args[1]));
    for (String pem : Arrays.copyOfRange(args, 2, args.length)) {
      String name = Path.of(pem).getFileName().toString();
      idp.addKey(name.contains(".") ? name.substring(0, name.indexOf('.')) : name, readPublicKey(Path.of(pem)));
    }
    String issuer = idp.start(Integer.parseInt(args[0]));
    System.out.println("OpenID stand-in: issuer " + issuer + ", keys " + idp.keys.keySet()
        + ", trust store " + idp.keyStore.toAbsolutePath() + " (password " + PASSWORD + ")");
    Runtime.getRuntime().addShutdownHook(new Thread(idp::close));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      ObjectNode body;
      if ("/.well-known/openid-configuration".equals(path)) {
        // The discovery document has no authorization_endpoint, which OpenID Connect Discovery
        // requires of a provider. Nothing here issues tokens either: there is no authorization or
        // token endpoint, so tokens come only from whoever signs them with the private keys.
        body = this.mapper.createObjectNode().put("issuer", issuer()).put("jwks_uri", issuer() + "/jwks");
        body.putArray("response_types_supported").add("id_token");
        body.putArray("subject_types_supported").add("public");
        body.putArray("id_token_signing_alg_values_supported").add("RS256").add("ES256");
      } else if ("/jwks".equals(path)) {
        body = this.mapper.createObjectNode();
        ArrayNode keys = body.putArray("keys");
        this.keys.forEach((kid, key) -> keys.add(jwk(kid, key)));
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
      } else {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] bytes = this.mapper.writeValueAsBytes(body);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
    }
  }

  private ObjectNode jwk(String kid, PublicKey key) {
    ObjectNode jwk = this.mapper.createObjectNode().put("kid", kid).put("use", "sig");
    if (key instanceof RSAPublicKey rsa) {
      return jwk.put("kty", "RSA").put("alg", "RS256").put("n", base64url(rsa.getModulus(), 0))
          .put("e", base64url(rsa.getPublicExponent(), 0));
    }
    ECPublicKey ec = (ECPublicKey) key;
    int size = (ec.getParams().getCurve().getField().getFieldSize() + 7) / 8;
    return jwk.put("kty", "EC").put("crv", "P-" + ec.getParams().getCurve().getField().getFieldSize())
        .put("x", base64url(ec.getW().getAffineX(), size)).put("y", base64url(ec.getW().getAffineY(), size));
  }

  /** The unsigned big-endian bytes of the number, left-padded to the size, in base64url. */
  private static String base64url(BigInteger n, int size) {
    byte[] bytes = n.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
    if (bytes.length < size) {
      byte[] padded = new byte[size];
      System.arraycopy(bytes, 0, padded, size - bytes.length, bytes.length);
      bytes = padded;
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private KeyStore keyStore() throws IOException, GeneralSecurityException {
    synchronized (OpenIdStandIn.class) {
      if (!Files.exists(this.keyStore)) {
        if (this.keyStore.getParent() != null) Files.createDirectories(this.keyStore.getParent());
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", this.keyStore.toString(),
            "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "localhost", "-keyalg", "EC",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650")
            .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        try {
          if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw new IOException(ex);
        }
      }
      return KeyStore.getInstance(this.keyStore.toFile(), PASSWORD.toCharArray());
    }
  }

  private static PublicKey readPublicKey(Path pem) throws IOException, GeneralSecurityException {
    String base64 = Files.readString(pem).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64));
    try {
      return KeyFactory.getInstance("RSA").generatePublic(spec);
    } catch (GeneralSecurityException ex) {
      return KeyFactory.getInstance("EC").generatePublic(spec);
    }
  }

}

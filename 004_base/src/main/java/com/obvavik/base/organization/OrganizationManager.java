package com.obvavik.base.organization;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings of the organisation behind each project, and the global security settings.
 *
 * <p>The email settings of a project are read from
 * {@code WEB-INF/config/template/<project>/organization/email-config.xml}, next to the
 * organisation's style files:
 * <pre>{@code <email-config sender-name="…" sender-email="…" email-domain="…"
 *     dkim-domain="…" dkim-selector="…" dkim-disabled="false">
 *   <notification>…copied into the notifications…</notification>
 * </email-config>}</pre>
 *
 * <p>The DKIM private key of a project is kept in {@code WEB-INF/state/keys/dkim/<project>.key}
 * and created on first use, with the DNS record to publish in {@code <project>.txt}.
 */
public final class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  private static final OrganizationManager INSTANCE = new OrganizationManager();

  private record Cached(long modified, @Nullable EmailConfig config) {}

  private final Map<String, Cached> emailConfigs = new ConcurrentHashMap<>();

  private volatile @Nullable SecurityConfig securityConfig;

  private OrganizationManager() {
  }

  public static OrganizationManager instance() {
    return INSTANCE;
  }

  /**
   * @param project the project (template folder) name
   * @return the email settings of the project, <code>null</code> if it has none
   */
  public @Nullable EmailConfig getEmailConfig(@Nullable String project) {
    if (!isValidName(project)) return null;
    File file = Path.of(Settings.getContextPath(), "WEB-INF", "config", "template", project, "organization", "email-config.xml").toFile();
    long modified = file.lastModified();
    Cached cached = this.emailConfigs.get(project);
    if (cached == null || cached.modified() != modified) {
      cached = new Cached(modified, modified != 0 ? load(file) : null);
      this.emailConfigs.put(project, cached);
    }
    return cached.config();
  }

  /**
   * @return the global security settings
   */
  public SecurityConfig getSecurityConfig() {
    SecurityConfig config = this.securityConfig;
    if (config == null) {
      config = new SecurityConfig();
      this.securityConfig = config;
    }
    return config;
  }

  /**
   * Returns the DKIM private key of the project, creating a 2048-bit RSA key if it has none.
   *
   * @param project the project (template folder) name
   * @return the private key
   * @throws IOException              if the key cannot be read or written
   * @throws GeneralSecurityException if the key is invalid
   */
  public static synchronized RSAPrivateKey getDKIMPrivateKey(String project) throws IOException, GeneralSecurityException {
    if (!isValidName(project)) throw new IOException("Invalid project name: " + project);
    Path folder = Path.of(Settings.getContextPath(), "WEB-INF", "state", "keys", "dkim");
    Path file = folder.resolve(project + ".key");
    if (!Files.exists(file)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();
      Files.createDirectories(folder);
      Path tmp = Files.createTempFile(folder, project, ".tmp");
      try {
        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
      } catch (UnsupportedOperationException ex) {
        // not a POSIX file system
      }
      Files.writeString(tmp, Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()), StandardCharsets.US_ASCII);
      Files.move(tmp, file);
      Files.writeString(folder.resolve(project + ".txt"),
          "v=DKIM1; k=rsa; p=" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n");
      LOGGER.info("Created DKIM key {}: publish the DNS record in {}.txt", file, project);
    }
    byte[] der = Base64.getMimeDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII)
        .replaceAll("-----[A-Z ]+-----", ""));
    return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
  }

  private static @Nullable EmailConfig load(File file) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
      String notification = null;
      NodeList nodes = root.getElementsByTagName("notification");
      if (nodes.getLength() > 0) {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(nodes.item(0)), new StreamResult(xml));
        notification = xml.toString();
      }
      String disabled = attribute(root, "dkim-disabled");
      return new EmailConfig(attribute(root, "sender-name"), attribute(root, "sender-email"),
          attribute(root, "email-domain"), attribute(root, "dkim-domain"), attribute(root, "dkim-selector"),
          disabled != null ? Boolean.valueOf(disabled) : null, notification);
    } catch (Exception ex) {
      LOGGER.error("Unable to load email configuration {}", file, ex);
      return null;
    }
  }

  private static @Nullable String attribute(Element element, String name) {
    String value = element.getAttribute(name);
    return value.isEmpty() ? null : value;
  }

  private static boolean isValidName(@Nullable String name) {
    return name != null && name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*");
  }

}

package com.obvavik.ai.core;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;

/**
 * This class is used to help fetch documents and include them in the prompt.
 *
 */
public final class AttachmentManager {

  private static final MarkdownOutputOptions OUTPUT_OPTIONS = MarkdownOutputOptions.defaultOptions()
      .metadata(false)
      .captions(true)
      .image(MarkdownOutputOptions.ImageFormat.NONE)
      .superSub(MarkdownOutputOptions.SuperSubFormat.UNICODE)
      .xref(MarkdownOutputOptions.XrefFormat.BOLD_TEXT);

  /**
   * Checked by isSupportedType before attaching; PDF is not listed here, so asDataURI's PDF branch
   * is unreachable through AIRequest's checks.
   */
  private static final List<String> SUPPORTED = List.of(
      "text/plain",
      "text/html",
      "application/xml",
      "application/vnd.obvavik.psml+xml",
      "image/png",
      "image/jpeg",
      "image/gif",
      "image/webp");

  private final Database db;
  private final Group group;
  private final Member member;
  private @Nullable RedactionEngine redactionEngine = null;

  /**
   * @param db        Database
   * @param group     Group
   * @param member    Member
   */
  public AttachmentManager(Database db, Group group, Member member) {
    this.db = db;
    this.group = group;
    this.member = member;
  }

  public @Nullable RedactionEngine getRedactionEngine() {
    return this.redactionEngine;
  }

  public void setRedactionEngine(@Nullable RedactionEngine redactionEngine) {
    this.redactionEngine = redactionEngine;
  }

  public static boolean isSupportedType(URI uri) {
    String mediatype = uri.getType();
    return SUPPORTED.contains(mediatype);
  }

  public static List<String> listSupported() {
    return SUPPORTED;
  }

  /**
   * Returns a data URI for the given URI.
   *
   * @param uri The URI to include in the prompt.
   * @return A data URI for the given URI.
   */
  public String asDataURI(URI uri) throws URIException, IOException {
    return asDataURI(uri, Publications.blank(uri, this.group), null);
  }

  /**
   * Returns a data URI for the given URI.
   *
   * @param uri The URI to include in the prompt.
   * @return A data URI for the given URI.
   */
  public String asDataURI(URI uri, @Nullable Publication publication, @Nullable Map<String, String> metadata) throws URIException, IOException {
    String mediaType = uri.getType();
    String dataURI;
    // Unknown media types raise IllegalArgumentException; PSML without a publication is resolved
    // against a blank publication for the group.
    switch (mediaType) {
      case "application/vnd.obvavik.psml+xml":
        dataURI = encodePSMLAsDataURI(uri, publication == null ? Publications.blank(uri, this.group) : publication, metadata);
        break;
      case "application/pdf", "image/png", "image/jpeg", "image/gif", "image/webp":
        dataURI = encodeBinaryAsDataURI(uri);
        break;
      case "text/plain", "text/html", "application/xml":
        dataURI = encodeTextAsDataURI(uri);
        break;
      default:
        throw new IllegalArgumentException("Unsupported media type: " + mediaType);
    }
    return dataURI;
  }

  /**
   * Returns a data URI for the given URI.
   *
   * @param uri The URI.
   * @return A data URI for the given URI.
   */
  public String encodeTextAsDataURI(URI uri) throws URIException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.group.getName());
    resolver.setPSMLFormat(false); // raw text
    // Fetch the text content
    try (InputStream inputStream = resolver.getContent(this.db)) {
      String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      String redacted = this.redactionEngine != null ? this.redactionEngine.redact(text) : text;
      // Text is decoded as UTF-8, redacted if an engine is set, then URL-encoded into a plain-text
      // data URI.
      return "data:text/plain," + URLEncoder.encode(redacted, StandardCharsets.UTF_8);
    }
  }

  /**
   * Returns a data URI for the given URI.
   *
   * @param uri The URI.
   * @return A data URI for the given URI.
   */
  public String encodePSMLAsDataURI(URI uri, Publication publication, @Nullable Map<String, String> metadata) throws URIException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.group.getName());
    resolver.setPSMLFormat(true);
    // PSML is resolved with transclusions using the member's rights, then turned into Markdown
    // without metadata or images before redaction.
    resolver.setPublication(publication, 1, metadata, false);
    UserDetails userdetails = new UserDetailsManager().get(this.db, this.member.getId(), false); // Rights already checked?
    resolver.setTransclude(userdetails);
    try (InputStream inputStream = resolver.getContent(this.db)) {
      // Parse the PSML
      PSMLElement psml = PSML.load(new InputStreamReader(inputStream));
      // Convert to Markdown
      MarkdownSerializer serializer = new MarkdownSerializer();
      serializer.setOptions(OUTPUT_OPTIONS);
      StringWriter markdown = new StringWriter();
      serializer.serialize(psml, markdown);
      String redacted = this.redactionEngine != null ? this.redactionEngine.redact(markdown.toString()) : markdown.toString();
      // Create a data URI
      return "data:text/plain," + URLEncoder.encode(redacted, StandardCharsets.UTF_8);
    }
  }

  /**
   * Returns a data URI for the given URI.
   *
   * @param uri The URI.
   * @return A data URI for the given URI.
   */
  public String encodeBinaryAsDataURI(URI uri) throws URIException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.group.getName());
    resolver.setPSMLFormat(false);
    // Fetch the binary data
    try (InputStream inputStream = resolver.getContent(this.db)) {
      String base64 = encodeInputStreamToBase64(inputStream);
      // Binary content is base64-encoded and never redacted.
      return "data:" + uri.getType() + ";base64," + base64;
    }
  }

  public static String encodeInputStreamToBase64(InputStream inputStream) throws IOException {
    // Create a ByteArrayOutputStream to write the Base64-encoded data
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      // Wrap the ByteArrayOutputStream with a Base64 encoder
      try (OutputStream base64OutputStream = Base64.getEncoder().wrap(byteArrayOutputStream)) {
        // The base64 stream must be closed before reading the buffer, since closing writes the
        // final padding.
        inputStream.transferTo(base64OutputStream);
      }

      // Convert the Base64-encoded data to a String
      return byteArrayOutputStream.toString(StandardCharsets.ISO_8859_1);
    }
  }

}

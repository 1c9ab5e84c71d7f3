package com.obvavik.base.mail.dkim;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Signs messages with DKIM (RFC 6376): rsa-sha256, relaxed/relaxed canonicalisation.
 */
public final class DKIMSigner {

  /**
   * The header fields signed when present; for each, the last instance is signed.
   */
  private static final String[] SIGNED_HEADERS = { "from", "sender", "reply-to", "to", "cc", "subject", "date",
      "message-id", "in-reply-to", "references", "mime-version", "content-type", "content-transfer-encoding" };

  private final String domain;

  private final String selector;

  private final RSAPrivateKey key;

  /**
   * @param domain   the signing domain (d=)
   * @param selector the selector of the public key in the DNS (s=)
   * @param key      the private key
   */
  public DKIMSigner(String domain, String selector, RSAPrivateKey key) {
    // The blank check runs before trimming, and the trimmed values go into d= and s=.
    if (domain.isBlank() || selector.isBlank()) throw new IllegalArgumentException("DKIM domain and selector are required");
    this.domain = domain.trim();
    this.selector = selector.trim();
    this.key = key;
  }

  /**
   * @param message the whole message as sent, headers and body
   * @return the DKIM-Signature header field, ending with CRLF
   * @throws GeneralSecurityException if the message cannot be signed
   */
  public String sign(byte[] message) throws GeneralSecurityException {
    // ISO-8859-1 maps each byte to one char, so any byte survives. Bare CR or LF becomes CRLF
    // before splitting.
    String text = new String(message, StandardCharsets.ISO_8859_1).replaceAll("\r\n|\r|\n", "\r\n");
    int split = text.indexOf("\r\n\r\n");
    // Example: "A: b\r\n\r\nHi" splits at 4, giving head "A: b\r\n" and body "Hi". With no blank
    // line, everything is head and the body is empty.
    String head = split >= 0 ? text.substring(0, split + 2) : text + "\r\n";
    String body = split >= 0 ? text.substring(split + 4) : "";

    // Header fields, with their continuation lines
    List<String> fields = new ArrayList<>();
    for (String line : head.split("\r\n")) {
      // A continuation line is joined to its field with its CRLF, which relaxedHeader later
      // removes.
      if (!fields.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
        fields.set(fields.size() - 1, fields.getLast() + "\r\n" + line);
      } else if (!line.isEmpty()) {
        fields.add(line);
      }
    }
    StringBuilder signed = new StringBuilder();
    List<String> names = new ArrayList<>();
    // h= follows the order of SIGNED_HEADERS, not message order. The reversed search with break
    // signs only the last instance of each name.
    for (String name : SIGNED_HEADERS) {
      for (String field : fields.reversed()) {
        int colon = field.indexOf(':');
        // colon > 0 skips lines without a field name.
        if (colon > 0 && field.substring(0, colon).trim().equalsIgnoreCase(name)) {
          signed.append(relaxedHeader(field)).append("\r\n");
          names.add(name);
          break;
        }
      }
    }

    byte[] bodyHash = MessageDigest.getInstance("SHA-256").digest(relaxedBody(body).getBytes(StandardCharsets.ISO_8859_1));
    // t= is in seconds. b= is left empty here because the signature is computed over this header
    // with an empty b= value.
    String value = "v=1; a=rsa-sha256; c=relaxed/relaxed; d=" + this.domain + "; s=" + this.selector
        + "; t=" + System.currentTimeMillis() / 1000 + ";\r\n\th=" + String.join(":", names)
        + ";\r\n\tbh=" + Base64.getEncoder().encodeToString(bodyHash) + ";\r\n\tb=";
    // No CRLF is appended: the signature header is hashed last and without a line end.
    signed.append(relaxedHeader("DKIM-Signature: " + value));

    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(this.key);
    signature.update(signed.toString().getBytes(StandardCharsets.ISO_8859_1));
    // Same value as was hashed, plus the signature, so the verifier rebuilds identical input.
    return "DKIM-Signature: " + value + Base64.getEncoder().encodeToString(signature.sign()) + "\r\n";
  }

  /**
   * @return the field in relaxed form: lower-case name, unfolded value with single spaces, no CRLF
   */
  static String relaxedHeader(String field) {
    int colon = field.indexOf(':');
    // Example: "Subject:  Hello\r\n\t world " becomes "subject:Hello world".
    String value = field.substring(colon + 1).replace("\r\n", "").replaceAll("[ \t]+", " ").trim();
    return field.substring(0, colon).trim().toLowerCase(Locale.ROOT) + ":" + value;
  }

  /**
   * @return the body in relaxed form: single spaces, no trailing spaces, no empty lines at the end
   */
  static String relaxedBody(String body) {
    List<String> lines = new ArrayList<>();
    // -1 keeps trailing empty strings so trailing blank lines can be dropped. "a \t b  \r\n\r\n"
    // gives "a b\r\n", and an empty body gives "".
    for (String line : body.split("\r\n", -1)) {
      lines.add(line.replaceAll("[ \t]+", " ").replaceAll(" $", ""));
    }
    while (!lines.isEmpty() && lines.getLast().isEmpty()) lines.removeLast();
    StringBuilder out = new StringBuilder();
    for (String line : lines) out.append(line).append("\r\n");
    return out.toString();
  }

}

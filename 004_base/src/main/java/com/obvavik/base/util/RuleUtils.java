package com.obvavik.base.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;

/**
 * Static helpers used by the rules: cleaning paths and file names, encoding URLs and keys,
 * escaping XML.
 */
public final class RuleUtils {

  private static final Pattern JSESSIONID = Pattern.compile(";jsessionid=[^?#/]*", Pattern.CASE_INSENSITIVE);

  private static final Pattern USER_INFO = Pattern.compile("(//)[^/@?#]*@");

  private static final Pattern PASSWORD_PARAMETER = Pattern.compile("([?&][^=&#]*password[^=&#]*=)[^&#]*", Pattern.CASE_INSENSITIVE);

  private static final Pattern FIRST_ELEMENT = Pattern.compile("<([A-Za-z_][\\w.:-]*)(\\s[^>]*?)?\\s*/?>");

  /** Characters that may appear unencoded in a URL (RFC 3986, with '%' for escapes). */
  private static final String URL_CHARS = "-._~:/?#[]@!$&'()*+,;=%";

  /** Characters kept unencoded in a path segment besides letters and digits. */
  private static final String SEGMENT_CHARS = "-._~!$'()*,:@";

  private static final Set<String> FORBIDDEN_EXTENSIONS = Set.of("ade", "adp", "app", "bas", "bat", "chm", "cmd",
      "com", "cpl", "dll", "exe", "hta", "inf", "ins", "isp", "jar", "js", "jse", "lnk", "msc", "msi", "msp",
      "mst", "pif", "ps1", "reg", "scf", "scr", "sct", "shb", "shs", "vb", "vbe", "vbs", "ws", "wsc", "wsf", "wsh");

  private RuleUtils() {
  }

  /**
   * Removes the session ID and any credentials (user info, password parameters) from a URI
   * before it is logged.
   *
   * @param uri the URI or path
   *
   * @return the URI without credentials
   */
  public static String removePasswordJsessionid(String uri) {
    String clean = removeJsessionid(uri);
    clean = USER_INFO.matcher(clean).replaceFirst("$1");
    return PASSWORD_PARAMETER.matcher(clean).replaceAll("$1");
  }

  /**
   * @param path a path, possibly with ";jsessionid=..."
   *
   * @return the path without the session ID
   */
  public static String removeJsessionid(String path) {
    return JSESSIONID.matcher(path).replaceAll("");
  }

  /**
   * Escapes the characters that are not allowed in XML text or attribute values.
   *
   * @param text the text
   *
   * @return the escaped text
   */
  public static String makeXMLSafe(String text) {
    return XML.escapeAttr(text);
  }

  /**
   * Returns an empty fragment to compare with another: the same element with the same
   * attributes and no content.
   *
   * @param other the XML of the other fragment
   *
   * @return an empty fragment
   */
  public static String generateEmptyFragment(@Nullable String other) {
    if (other != null) {
      Matcher m = FIRST_ELEMENT.matcher(other.replaceAll("(?s)<\\?.*?\\?>|<!--.*?-->", ""));
      if (m.find()) return "<" + m.group(1) + (m.group(2) == null ? "" : m.group(2)) + "/>";
    }
    return "<fragment/>";
  }

  /**
   * @param mediaType a media type
   *
   * @return whether it is an XML media type ("application/xml", "text/xml" or "+xml")
   */
  public static boolean isXMLMediaType(@Nullable String mediaType) {
    if (mediaType == null) return false;
    String type = mediaType.split(";")[0].trim().toLowerCase(Locale.ROOT);
    return "application/xml".equals(type) || "text/xml".equals(type) || type.endsWith("+xml");
  }

  /**
   * Encodes a key one way (SHA-256, as 64 hexadecimal characters).
   *
   * @param key the text to encode
   *
   * @return the encoded key
   */
  public static String encodeKey(String key) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(digest.digest(key.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Replaces the characters that should not be used in a file name with '_'. Letters and digits
   * of any script, spaces, '.', '_', '-', '(' and ')' are kept.
   *
   * @param name the file name
   *
   * @return the safe file name
   */
  public static String replaceNonFilenameChars(String name) {
    return name.replaceAll("[^\\p{L}\\p{N} ._()\\-]", "_");
  }

  /**
   * Like {@link #replaceNonFilenameChars(String)} for a path, keeping the '/' separators.
   *
   * @param path the folder path
   *
   * @return the safe path
   */
  public static String replaceNonFolderCharsKeepSlashes(String path) {
    return path.replaceAll("[^\\p{L}\\p{N} ._()/\\-]", "_");
  }

  /**
   * @return the extensions (lower case, without the dot) of files that may not be attached
   */
  public static Set<String> forbiddenAttachmentExtensions() {
    return FORBIDDEN_EXTENSIONS;
  }

  /**
   * Percent-encodes (UTF-8) each segment of a file path, keeping the '/' separators.
   *
   * @param path the path, not encoded
   *
   * @return the encoded path
   */
  public static String urlEncodeFilepath(String path) {
    return encode(path, SEGMENT_CHARS + "/");
  }

  /**
   * Encodes the characters of a URL that must be encoded (keeping existing escapes) and
   * normalises it: lower case scheme and host, no "." or ".." segments.
   *
   * @param href the URL
   *
   * @return the URL
   *
   * @throws MalformedURLException if it is not an absolute URL
   */
  public static URL urlEncodeNormalize(String href) throws MalformedURLException {
    String encoded = encode(href.trim(), URL_CHARS);
    try {
      URI uri = new URI(encoded).normalize();
      if (uri.getScheme() == null || uri.getRawAuthority() == null) throw new MalformedURLException("Not an absolute URL: " + href);
      String authority = uri.getRawUserInfo() == null ? uri.getRawAuthority().toLowerCase(Locale.ROOT) : uri.getRawAuthority();
      StringBuilder url = new StringBuilder(uri.getScheme().toLowerCase(Locale.ROOT)).append("://").append(authority);
      if (uri.getRawPath() != null) url.append(uri.getRawPath());
      if (uri.getRawQuery() != null) url.append('?').append(uri.getRawQuery());
      if (uri.getRawFragment() != null) url.append('#').append(uri.getRawFragment());
      return URI.create(url.toString()).toURL();
    } catch (URISyntaxException | IllegalArgumentException ex) {
      throw new MalformedURLException(href + ": " + ex.getMessage());
    }
  }

  /**
   * @param href a URL or path
   *
   * @return whether it contains a character that must be percent-encoded, or a bad escape
   */
  public static boolean containsInvalidURLChars(String href) {
    for (int i = 0; i < href.length(); i++) {
      char c = href.charAt(i);
      if (!isAsciiAlphanumeric(c) && URL_CHARS.indexOf(c) < 0) return true;
      if (c == '%' && (i + 2 >= href.length() || !isHex(href.charAt(i + 1)) || !isHex(href.charAt(i + 2)))) return true;
    }
    return false;
  }

  /**
   * Splits a delimited string, keeping empty values.
   *
   * @param s     the string, for example "a--c"
   * @param delim the delimiter, for example "-"
   * @param def   what to return when the string is null or empty
   *
   * @return the values, for example {"a", "", "c"}; an empty array when there is no default
   */
  public static String[] delimitedEmptyToArray(@Nullable String s, String delim, String @Nullable [] def) {
    if (s == null || s.isEmpty()) return def != null ? def : new String[0];
    return s.split(Pattern.quote(delim), -1);
  }

  /**
   * @param value a value
   * @param def   the default value
   *
   * @return the value; the default if the value is null or empty
   */
  public static String defaultValue(@Nullable String value, String def) {
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * Percent-encodes the UTF-8 bytes of every character that is not an ASCII letter, a digit or
   * one of the kept characters.
   */
  private static String encode(String text, String kept) {
    StringBuilder s = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (isAsciiAlphanumeric(c) || kept.indexOf(c) >= 0) {
        s.append(c);
      } else {
        int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
        for (byte b : text.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
          s.append('%').append(String.format("%02X", b & 0xff));
        }
        i = end - 1;
      }
    }
    return s.toString();
  }

  private static boolean isAsciiAlphanumeric(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }

}

// Small replacement for the outside library org.obvavik.berlioz, written from the project's callers.
package org.obvavik.berlioz.furi;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple URI template expansion (RFC 6570 level 1).
 */
public final class URITemplate {

  private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

  private URITemplate() {
  }

  /**
   * Replaces each <code>{name}</code> with the percent-encoded value; an undefined variable gives "".
   *
   * @param template The URI template.
   * @param params   The variable values.
   *
   * @return The expanded URI.
   */
  public static String expand(String template, Parameters params) {
    Matcher m = VARIABLE.matcher(template);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String value = params.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : encode(value)));
    }
    m.appendTail(out);
    return out.toString();
  }

  private static String encode(String value) {
    StringBuilder out = new StringBuilder();
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
        out.append(c);
      } else {
        out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    }
    return out.toString();
  }

}

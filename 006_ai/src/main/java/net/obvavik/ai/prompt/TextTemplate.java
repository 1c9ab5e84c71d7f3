package net.obvavik.ai.prompt;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with <code>{{name}}</code> placeholders.
 *
 * @param template The text.
 */
public record TextTemplate(String template) implements ContentSpec {

  /**
   * A name is word characters, dots and hyphens, and spaces inside the braces are allowed, so "{{
   * lang }}" and "{{lang}}" both name "lang".
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*\\}\\}");

  /**
   * @return The names of the placeholders, in order of first use.
   */
  public Set<String> placeholders() {
    Set<String> names = new LinkedHashSet<>();
    Matcher m = PLACEHOLDER.matcher(this.template);
    while (m.find()) names.add(m.group(1));
    return names;
  }

  /**
   * Replaces each placeholder with its parameter; placeholders without parameter are left as is.
   *
   * @param parameters The values by name.
   *
   * @return The text.
   */
  public String render(Map<String, String> parameters) {
    Matcher m = PLACEHOLDER.matcher(this.template);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String value = parameters.get(m.group(1));
      // quoteReplacement keeps '$' and '\' in values literal. An unknown name keeps the whole
      // placeholder, spaces included. Inserted values are not scanned again.
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }

}

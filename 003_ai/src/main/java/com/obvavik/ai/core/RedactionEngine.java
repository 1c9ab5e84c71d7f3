/*
 * Swaps configured strings for replacements before content is sent out, and swaps them back
 * afterwards. The rules come from an optional ai/redaction.properties file found through the
 * group's owner directory. redact replaces each key with its value, and unRedact replaces each
 * value with its key. The stream and string forms share one substring-replacement routine. The
 * shared NOP instance has no rules, so it returns its input unchanged.
 */
package com.obvavik.ai.core;

import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class RedactionEngine {

  public static final RedactionEngine NOP = new RedactionEngine();

  private final Map<String, String> forward;
  private final Map<String, String> backward;

  private RedactionEngine() {
    this.forward = Map.of();
    this.backward = Map.of();
  }

  RedactionEngine(Properties properties) {
    // Keys are the strings to hide and values are the text that replaces them.
    forward = properties.stringPropertyNames().stream()
        .collect(Collectors.toMap(Function.identity(), properties::getProperty));
    // Reverse map for unRedact; when two keys share a replacement, only one of them is restored.
    backward = properties.stringPropertyNames().stream()
        .collect(Collectors.toMap(properties::getProperty, Function.identity(), (a, b) -> a));
  }

  public static RedactionEngine getInstance(Group group) throws IntelligenceConfigException {
    var resources = new TemplateFiles(group.getOwnerDirectory());
    File promptFile = resources.findFile("ai/redaction.properties");
    Properties properties = new Properties();
    // Without the file, the engine is built from empty properties and behaves like NOP. A file
    // that is present but unreadable throws instead.
    if (promptFile != null && promptFile.exists()) {
      try (Reader reader = new FileReader(promptFile, StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (Exception ex) {
        throw new IntelligenceConfigException("Unable to load redaction rules");
      }
    }
    return new RedactionEngine(properties);
  }

  public InputStream redact(InputStream in) throws IOException {
    return swap(in, forward);
  }

  public InputStream unRedact(InputStream in) throws IOException {
    return swap(in, backward);
  }

  public String redact(String in) {
    return swap(in, forward);
  }

  public String unRedact(String in) {
    return swap(in, backward);
  }

  private static InputStream swap(InputStream in, Map<String, String> map) throws IOException {
    // With no rules, the caller gets the same stream back unread.
    if (map.isEmpty()) return in;
    var out = new ByteArrayOutputStream();
    // The whole content is decoded as UTF-8 and buffered in memory line by line. Lines are
    // rejoined with '\n', so CRLF becomes LF and a trailing newline at the end is dropped.
    try (var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line = reader.readLine();
      while (line != null) {
        out.write(swap(line, map).getBytes(StandardCharsets.UTF_8));
        line = reader.readLine();
        if (line != null) {
          out.write('\n');
        }
      }
    }
    return new ByteArrayInputStream(out.toByteArray());
  }

  private static String swap(String in, Map<String, String> map) {
    if (in.isEmpty() || map.isEmpty()) return in;
    StringBuilder result = new StringBuilder(in);

    // Entries are applied one after another in the map's iteration order, which is not fixed. A
    // later key can therefore match text produced by an earlier replacement.
    for (Map.Entry<String, String> entry : map.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      int start = 0;
      int index;
      while ((index = result.indexOf(key, start)) != -1) {
        result.replace(index, index + key.length(), value);
        // The search resumes after the inserted value, so a value containing its own key is not
        // replaced again. For example, key "ab" with value "xaby" turns "abab" into "xabyab" with
        // start 4, then into "xabyxaby" with start 8.
        start = index + value.length();
      }
    }

    return result.toString();
  }

}

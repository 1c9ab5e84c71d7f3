package net.obvavik.ai.prompt;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A prompt as authored: a system text and user parts (texts with <code>{{name}}</code> placeholders
 * and attachments referring to parameters that hold data URIs).
 */
public class PromptTemplate extends PromptBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(PromptTemplate.class);

  private TextTemplate system = new TextTemplate("");

  private final List<ContentSpec> user = new ArrayList<>();

  public TextTemplate getSystem() {
    return this.system;
  }

  public void setSystem(String system) {
    this.system = new TextTemplate(system);
  }

  public List<ContentSpec> getUser() {
    return this.user;
  }

  public void addUser(ContentSpec spec) {
    this.user.add(spec);
  }

  /**
   * @return The placeholder names in the system and user texts, in order of first use.
   */
  public Collection<String> listPlaceholders() {
    // LinkedHashSet keeps the order of first use and drops repeats; system placeholders come
    // before user ones.
    Set<String> names = new LinkedHashSet<>(this.system.placeholders());
    for (ContentSpec spec : this.user) {
      // Attachments add no placeholders; their parameter names come from listAttachmentRefs
      // instead.
      if (spec instanceof TextTemplate text) names.addAll(text.placeholders());
    }
    return names;
  }

  /**
   * @return The parameter names that the attachments refer to, in order.
   */
  public Collection<String> listAttachmentRefs() {
    Set<String> refs = new LinkedHashSet<>();
    for (ContentSpec spec : this.user) {
      if (spec instanceof Attachment attachment) refs.add(attachment.ref());
    }
    return refs;
  }

  /**
   * Renders the prompt: the parameters replace the placeholders, and each attachment is decoded
   * from the data URI in its parameter (an attachment without data is left out).
   *
   * @param parameters The parameter values by name.
   *
   * @return The prompt to send.
   */
  public Prompt toPrompt(Map<String, String> parameters) {
    List<Content> contents = new ArrayList<>();
    for (ContentSpec spec : this.user) {
      Content content;
      if (spec instanceof TextTemplate text) {
        content = new TextContent("text/plain", text.render(parameters));
      } else {
        // ContentSpec is sealed to TextTemplate and Attachment, so any part that is not text is an
        // attachment.
        String ref = ((Attachment) spec).ref();
        String uri = parameters.get(ref);
        // A missing parameter skips the part with a warning rather than failing, so the prompt may
        // have fewer user parts than the template. An empty string is not missing: it becomes an
        // empty text part.
        if (uri == null) {
          LOGGER.warn("No data for attachment '{}' in prompt {}", ref, this.id);
          continue;
        }
        content = decode(uri);
      }
      contents.add(content);
    }
    // Passing this hands over the id, type, model and other settings, which Prompt copies field by
    // field.
    return new Prompt(this, this.system.render(parameters), contents);
  }

  /**
   * Decodes <code>data:text/plain,&lt;url-encoded&gt;</code> or <code>data:&lt;type&gt;;base64,&lt;data&gt;</code>;
   * any other value is taken as plain text.
   */
  private static Content decode(String uri) {
    int comma = uri.indexOf(',');
    // A value without the "data:" prefix or without a comma is kept whole as plain text.
    if (!uri.startsWith("data:") || comma < 0) return new TextContent("text/plain", uri);
    // For "data:image/png;base64,AAEC", meta is "image/png;base64", type is "image/png" and data
    // "AAEC" decodes to the bytes 0, 1, 2.
    String meta = uri.substring(5, comma);
    String data = uri.substring(comma + 1);
    int semicolon = meta.indexOf(';');
    String type = semicolon >= 0 ? meta.substring(0, semicolon) : meta;
    // "data:,hello" has no type and counts as text/plain.
    if (type.isEmpty()) type = "text/plain";
    if (meta.endsWith(";base64")) {
      // Invalid base64 throws IllegalArgumentException out of toPrompt.
      return new DataContent(type, Base64.getDecoder().decode(data));
    }
    // Any type without ";base64" stays text, whatever the type. URLDecoder turns '+' into a space
    // and throws IllegalArgumentException on a broken % escape.
    return new TextContent(type, URLDecoder.decode(data, StandardCharsets.UTF_8));
  }

  /**
   * The component is named getText so that its accessor implements Content.getText().
   */
  private record TextContent(String mediaType, String getText) implements Content {
    @Override
    public boolean isText() {
      return true;
    }
  }

  private static final class DataContent extends BinaryContent {
    private final String mediaType;
    private final byte[] bytes;

    DataContent(String mediaType, byte[] bytes) {
      this.mediaType = mediaType;
      this.bytes = bytes;
    }

    @Override
    public String mediaType() {
      return this.mediaType;
    }

    @Override
    public byte[] getBytes() {
      return this.bytes;
    }
  }

}

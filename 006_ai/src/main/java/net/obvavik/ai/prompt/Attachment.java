package net.obvavik.ai.prompt;

/**
 * A reference to an attachment: the name of the parameter holding its data URI.
 *
 * @param ref The parameter name, for example "document".
 */
public record Attachment(String ref) implements ContentSpec {
}

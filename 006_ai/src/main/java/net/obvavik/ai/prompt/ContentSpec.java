package net.obvavik.ai.prompt;

/**
 * A part of the user message of a prompt template: a text template or an attachment reference.
 */
public sealed interface ContentSpec permits TextTemplate, Attachment {
}

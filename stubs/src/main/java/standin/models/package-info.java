/**
 * Stand-in for the model-provider servers (AWS Bedrock runtime, Ollama), which can't be had here:
 * a small HTTP server written from the project's callers.
 */
@NullMarked
package standin.models;

import org.jspecify.annotations.NullMarked;

package com.obvavik.ai.data;

import java.util.Objects;

/**
 * Represents a chunk of text from a PSML fragment.
 *
 * @param fragmentId The fragment id
 * @param text       The text of the chunk
 * @param sequence   An internal sequence id used to distinguish multiple chunks per fragment (always 0)
 */
@SuppressWarnings("SpellCheckingInspection")
public record FragmentChunk(String fragmentId,
                            String text,
                            int sequence) {

  /**
   * Constructor that will also validate the id and sequence.
   */
  public FragmentChunk {
    // The sequence is limited to 0 to 255, so it fits in one unsigned byte; the chunker always
    // passes 0.
    if (sequence < 0 || sequence > 255) throw new IllegalArgumentException("sequence must be between 0 and 255");
    // A null id or null text fails here, at construction, rather than later when the chunk is
    // used.
    fragmentId = Objects.requireNonNull(fragmentId);
    text = Objects.requireNonNull(text);
  }

}

package com.obvavik.base.diff;

import org.jspecify.annotations.Nullable;

/**
 * A single unit of change for a tracked sequence.
 *
 */
public class TrackedContent<T> {

  /**
   * The content of this change
   */
  private final String content;

  /**
   * The origin of this item.
   */
  private final @Nullable T origin;

  /**
   * Set up a new tracked change with the specified origin.
   *
   * @param content The content being tracked
   * @param origin The origin of this change
   */
  public TrackedContent(String content, @Nullable T origin) {
    // The origin may be null for content that should not be attributed.
    super();
    this.content = content;
    this.origin = origin;
  }

  /**
   * @return Returns the content.
   */
  public String getContent() {
    return this.content;
  }

  /**
   * @return Returns the origin.
   */
  public @Nullable T getOrigin() {
    return this.origin;
  }
}

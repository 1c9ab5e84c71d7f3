package com.obvavik.db.model;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A summary of a comment thread: its root comment, replies and where it is posted.
 */
public final class Discussion {

  /**
   * Must not be null: the thread id and the last-comment getters read it without a check.
   */
  private final XLink root;
  private final @Nullable List<XLink> replies;
  private final @Nullable XLink draftReply;
  private final @Nullable URI uri;
  private final @Nullable Locator locator;

  /**
   * @param root       The root comment.
   * @param replies    The replies, oldest first, or null if not loaded.
   * @param draftReply A draft reply of the current user, or null.
   * @param uri        The URI the thread is on, or null.
   * @param locator    The locator the thread is on, or null.
   */
  public Discussion(XLink root, @Nullable List<XLink> replies, @Nullable XLink draftReply, @Nullable URI uri,
      @Nullable Locator locator) {
    this.root = root;
    this.replies = replies;
    this.draftReply = draftReply;
    this.uri = uri;
    this.locator = locator;
  }

  /**
   * A thread is identified by the id of its root comment.
   */
  public Long getThreadID() { return this.root.getId(); }

  public @Nullable String getTitle() { return this.root.getContentTitle(); }

  public XLink getRootComment() { return this.root; }

  public @Nullable List<XLink> getReplies() { return this.replies; }

  public @Nullable XLink getDraftReply() { return this.draftReply; }

  public @Nullable URI getUri() { return this.uri; }

  public @Nullable Locator getLocator() { return this.locator; }

  /** @return The number of replies, or -1 if they are not loaded. */
  public Integer getReplyCount() { return this.replies != null ? this.replies.size() : -1; }

  /** @return The last reply, or null. */
  public @Nullable XLink getLastReply() {
    // Both an empty and an unloaded reply list give null. Replies are oldest first, so the last
    // element is the newest.
    return this.replies != null && !this.replies.isEmpty() ? this.replies.get(this.replies.size() - 1) : null;
  }

  /** @return The id of the last comment: the last reply, or else the root. */
  public Long getLastCommentID() {
    XLink last = getLastReply();
    // With no replies, or none loaded, the root counts as the last comment, so a thread with only
    // a root reports the root's id.
    return last != null ? last.getId() : this.root.getId();
  }

  /** @return The date of the last comment. */
  public Date getLastCommentDate() {
    XLink last = getLastReply();
    return last != null ? last.getDate() : this.root.getDate();
  }
}

package com.obvavik.base.state;

import com.obvavik.base.cache.CacheElementBase;

import java.io.Serializable;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Group metadata for caching.
 *
 * <p>This class represents the state of a group including timestamps for various
 * group data (comments, URIs, and cross-references).
 */
public final class GroupState extends CacheElementBase implements Serializable {

  /**
   * The cache stores this class through GroupStateSerializer, so any field change must be
   * reflected in that binary format too.
   */
  private static final long serialVersionUID = 20260318L;

  private final @Nullable Date commentsModified;

  private final @Nullable Date urisModified;

  private final @Nullable Date xrefsModified;

  /**
   * Used by the Builder. cachedAt keeps whatever default CacheElementBase gives it.
   */
  private GroupState(@Nullable Date commentsModified, @Nullable Date urisModified, @Nullable Date xrefrsModified) {
    this.commentsModified = commentsModified;
    this.urisModified   = urisModified;
    this.xrefsModified  = xrefrsModified;
  }

  /**
   * Used by the serializer to restore the cachedAt value read from the cached bytes.
   */
  GroupState(long cachedAt, @Nullable Date commentsModified, @Nullable Date urisModified, @Nullable Date xrefrsModified) {
    super(cachedAt);
    this.commentsModified = commentsModified;
    this.urisModified   = urisModified;
    this.xrefsModified  = xrefrsModified;
  }

  /**
   * @return When the comments were last updated
   */
  public @Nullable Date getCommentsModified() {
    return this.commentsModified;
  }

  /**
   * @return When the group URIs were last updated
   */
  public @Nullable Date getURIsModified() {
    return this.urisModified;
  }

  /**
   * @return When the group Cross-References were last updated
   */
  public @Nullable Date getXRefsModified() {
    return this.xrefsModified;
  }

  /**
   * Dates that are never set stay null in the built state.
   */
  public static final class Builder {

    private @Nullable Date commentsModified;

    private @Nullable Date urisModified;

    private @Nullable Date xrefsModified;

    public void setCommentsModified(@Nullable Date date) {
      this.commentsModified = date;
    }

    public void setURIsModified(@Nullable Date date) {
      this.urisModified = date;
    }

    public void setXRefsModified(Date date) {
      this.xrefsModified = date;
    }

    public GroupState build() {
      return new GroupState(this.commentsModified, this.urisModified, this.xrefsModified);
    }
  }
}

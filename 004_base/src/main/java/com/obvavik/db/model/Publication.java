package com.obvavik.db.model;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A publication: the view of a publication XLink (content role "publication", whose content title
 * is the publication ID) with its root URI and default group. It is not a row itself.
 */
public final class Publication {

  /**
   * Never null. A missing publication ID is stored as "".
   */
  private final String id;
  private final long hostId;
  private final long rootURIId;
  private final @Nullable Date rootModified;
  private final String title;
  private final long xlinkId;
  private final long defaultGroupId;
  private final String type;

  /**
   * @param xlink        The publication XLink.
   * @param rootUri      The root URI of the publication.
   * @param defaultGroup The default group of the publication.
   */
  public Publication(XLink xlink, URI rootUri, Group defaultGroup) {
    // A root URI without a host gives hostId -1. A null XLink type becomes "default". A null
    // content title becomes "" in the other constructor.
    this(xlink.getContentTitle(), rootUri.getHost() != null ? rootUri.getHost().getId() : -1, rootUri.getId(),
        rootUri.getLastModified(), rootUri.getDisplayTitle(), xlink.getId(), defaultGroup.getId(),
        xlink.getType() != null ? xlink.getType() : "default");
  }

  /**
   * @param id             The publication ID.
   * @param hostId         The host of the root URI, -1 for none.
   * @param rootURIId      The root URI.
   * @param rootModified   When the root URI was last modified.
   * @param title          The title (of the root URI).
   * @param xlinkId        The publication XLink, -1 for none.
   * @param defaultGroupId The default group, -1 for none.
   * @param type           The publication type ("default", …).
   */
  public Publication(@Nullable String id, long hostId, long rootURIId, @Nullable Date rootModified, String title,
      long xlinkId, long defaultGroupId, String type) {
    // Keeps getId non-null, so callers can compare or print it without a check.
    this.id = id != null ? id : "";
    this.hostId = hostId;
    this.rootURIId = rootURIId;
    // May be null when the root URI has no modification date.
    this.rootModified = rootModified;
    this.title = title;
    this.xlinkId = xlinkId;
    this.defaultGroupId = defaultGroupId;
    this.type = type;
  }

  public String getId() { return this.id; }

  public long getHostId() { return this.hostId; }

  public long getRootURIId() { return this.rootURIId; }

  public @Nullable Date getRootModified() { return this.rootModified; }

  public String getTitle() { return this.title; }

  public long getXLinkId() { return this.xlinkId; }

  public long getDefaultGroupId() { return this.defaultGroupId; }

  public String getType() { return this.type; }

  /** Publications are equal when they are of the same publication XLink and root URI. */
  @Override
  public boolean equals(@Nullable Object o) {
    // Only the XLink and the root URI count. Two views that differ only in title, type or host are
    // equal.
    return o instanceof Publication p && p.xlinkId == this.xlinkId && p.rootURIId == this.rootURIId;
  }

  @Override
  public int hashCode() {
    // Built only from the two fields equals compares, so equal publications hash alike. For
    // example, xlinkId 2 and rootURIId 5 give Long.hashCode(67). Overflow on large ids only
    // changes the hash value.
    return Long.hashCode(this.xlinkId * 31 + this.rootURIId);
  }
}

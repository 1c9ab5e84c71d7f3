package com.obvavik.base.rule;

import com.obvavik.db.model.XLink;

/**
 * One change made on an xlink, queued until it is announced or rolled back by {@link XLinkChanges}.
 */
public final class XLinkChange {

  /**
   * Immutable. The type is a free string and is not checked against known values.
   */
  private final XLink xlink;
  private final String type;
  private final Notify notify;

  /**
   * @param xlink  the xlink that changed
   * @param type   the type of change, for example "added", "status-added", "modified", "archived" or "moderated"
   * @param notify how loudly the change is announced
   */
  public XLinkChange(XLink xlink, String type, Notify notify) {
    this.xlink = xlink;
    this.type = type;
    this.notify = notify;
  }

  /** @return the xlink that changed */
  public XLink getXLink() {
    return this.xlink;
  }

  /** @return the type of change */
  public String getType() {
    return this.type;
  }

  /** @return how loudly the change is announced */
  public Notify getNotify() {
    return this.notify;
  }
}

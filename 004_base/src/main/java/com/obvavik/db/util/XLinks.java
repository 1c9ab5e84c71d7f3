package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Kinds of XLinks, by content role, and their threads.
 */
public final class XLinks {

  private XLinks() {
  }

  /** @return Whether the role is "Archive" or starts with "archive-". */
  public static boolean isArchived(XLink xl) {
    String role = xl.getContentRole();
    return role != null && ("Archive".equals(role) || role.startsWith("archive-"));
  }

  /** @return Whether it is a comment or file attachment (no role, "Comment", "File Attachment"), archived or not. */
  public static boolean isComment(XLink xl) {
    String role = unarchived(xl.getContentRole());
    return role == null || "Comment".equals(role) || "File Attachment".equals(role);
  }

  /** @return Whether it is a workflow, archived or not. */
  public static boolean isWorkflow(XLink xl) {
    return "Workflow".equals(unarchived(xl.getContentRole()));
  }

  /** @return Whether it is a version or a release. */
  public static boolean isVersion(XLink xl) {
    String role = xl.getContentRole();
    return "Documentation-Version".equals(role) || "Documentation-Release".equals(role);
  }

  /** @return The root of the thread the XLink belongs to: itself if it replies to none. */
  public static XLink getThreadRoot(XLink xl) {
    XLink root = xl;
    Set<XLink> seen = new HashSet<>();
    while (seen.add(root)) {
      Iterator<XLink> parents = root.getReplyTos();
      if (!parents.hasNext()) break;
      root = parents.next();
    }
    return root;
  }

  private static @Nullable String unarchived(@Nullable String role) {
    if (role == null || "Archive".equals(role)) return null;
    return role.startsWith("archive-") ? role.substring("archive-".length()) : role;
  }
}

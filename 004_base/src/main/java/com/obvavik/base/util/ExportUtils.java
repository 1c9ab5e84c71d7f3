package com.obvavik.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for exporting documents.
 */
public final class ExportUtils {

  private ExportUtils() {
  }

  /**
   * Rewrites a full site path as a path relative to the folder of the exported document.
   *
   * <p>Only paths inside the exported folder (<code>context</code>) are rewritten, or inside the
   * group (<code>groupRoot</code>) when the document is exported independently. Other paths and
   * relative paths are returned unchanged, as is every path when the folders are unknown.
   *
   * @param path         the path to rewrite, for example "/ps/acme/docs/images/a.png"
   * @param parentFolder the folder of the document relative to the exported folder, for example "chapters"
   * @param context      the path of the exported folder, ending with '/'
   * @param groupRoot    the path of the group folder, ending with '/'
   * @param independent  non-zero when the document is exported on its own
   *
   * @return the relative path, for example "../images/a.png"
   */
  public static String relativiseFullPath(String path, @Nullable String parentFolder, @Nullable String context,
      @Nullable String groupRoot, int independent) {
    if (parentFolder == null || context == null || !path.startsWith("/")) return path;
    String base = independent != 0 && groupRoot != null ? groupRoot : context;
    if (!path.startsWith(base)) return path;
    // Keep the fragment or query as they are
    int end = path.length();
    for (char c : new char[] { '#', '?' }) {
      int i = path.indexOf(c);
      if (i >= 0 && i < end) end = i;
    }
    String suffix = path.substring(end);
    List<String> target = segments(path.substring(0, end));
    List<String> from = segments(context + parentFolder);
    // the last target segment is the file itself
    int common = 0;
    while (common < from.size() && common < target.size() - 1 && from.get(common).equals(target.get(common))) {
      common++;
    }
    StringBuilder relative = new StringBuilder();
    for (int i = common; i < from.size(); i++) relative.append("../");
    relative.append(String.join("/", target.subList(common, target.size())));
    return relative + suffix;
  }

  private static List<String> segments(String path) {
    List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
    segments.removeIf(String::isEmpty);
    return segments;
  }

}

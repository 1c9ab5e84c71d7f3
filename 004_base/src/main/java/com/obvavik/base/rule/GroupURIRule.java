package com.obvavik.base.rule;

import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * Rules for group folders (GroupURI): the default folder of a group, their string form, sharing,
 * creation, and the session cache of the folders a user may read.
 *
 * <p>A group folder path ends with "/*" (the folder and everything below it) or, for a project,
 * "/%"; the default folder of group "acme-docs" is the site prefix + "/acme/docs".
 */
public final class GroupURIRule {

  private GroupURIRule() {
  }

  /**
   * @return the default folder of the group, or null if the group is null or has none.
   * @throws DatabaseException if the folders cannot be loaded
   */
  public static @Nullable GroupURI getDefaultGroupURI(@Nullable Group group) throws DatabaseException {
    if (group == null) return null;
    for (GroupURI guri : group.getGroupURIsCol()) {
      if (isDefaultGroupURI(guri, group)) return guri;
    }
    return null;
  }

  /** @return true if the folder is the group's own folder, site prefix + group name as path. */
  public static boolean isDefaultGroupURI(GroupURI guri, Group group) {
    String path = guri.getPath();
    if (path == null) return false;
    String folder = GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/');
    return folder.equalsIgnoreCase(folderPath(path));
  }

  /** @return the URL of the folder, scheme://host:port/path, keeping a trailing wildcard. */
  public static String getURIString(GroupURI guri) {
    String path = guri.getPath();
    String wildcard = path.endsWith("/*") || path.endsWith("/%") ? path.substring(path.length() - 1) : "";
    // A null port stands for the default port of the scheme.
    Integer port = guri.getPort() != null ? guri.getPort() : Rules.getDefaultPort(guri.getScheme());
    String url = URIRule.getURIString(guri.getScheme(), guri.getHost().getName(), port,
        path.substring(0, path.length() - wildcard.length()));
    return url + wildcard;
  }

  /**
   * Whether the user's session holds a cached folder (stored by Permissions under
   * "cachedGroupURIs" in the "Login" transaction) that contains the URL.
   *
   * @param session   the session, may be null
   * @param uriString the full URL of the resource
   */
  public static boolean getCachedAccess(@Nullable HttpSession session, String uriString) {
    if (session == null) return false;
    Object cached = new WebTransaction(session, "Login", false).get("cachedGroupURIs");
    // A missing value or one that is not a collection means there is no cache, which counts as no
    // access.
    if (!(cached instanceof Collection<?> gurids)) return false;
    URL url;
    try {
      url = new URL(uriString);
    } catch (MalformedURLException ex) {
      return false;
    }
    int port = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    // Stored folder paths are lower case, so both sides are lower-cased before comparing.
    String path = url.getPath().toLowerCase();
    for (Object o : gurids) {
      if (o instanceof GroupURIData d && d.getPath() != null
          && url.getProtocol().equalsIgnoreCase(d.getScheme())
          && url.getHost().equalsIgnoreCase(d.getHostName())
          && (d.getPort() == null ? Rules.getDefaultPort(url.getProtocol()) : d.getPort()) == port
          && contains(d.getPath().toLowerCase(), path)) {
        return true;
      }
    }
    return false;
  }

  /** @return true if more than one group other than the public group shares the folder. */
  public static boolean isShared(Database db, GroupURI guri) throws QueryFailedException {
    // The public group is not counted, so at least two other groups must share the folder.
    return guri.getGroupsCol().stream().filter(g -> !GroupRule.isPublicGroup(g.getName())).count() > 1;
  }

  /** @return true if the folder belongs to the named group. */
  public static boolean belongsToGroup(GroupURI guri, String groupName) throws DatabaseException {
    return guri.getGroupsCol().stream().anyMatch(g -> groupName.equals(g.getName()));
  }

  /**
   * Adds a folder to a group, creating the folder if it does not exist yet; a public folder is
   * also added to the public group.
   *
   * @param pub           the public group
   * @param pubGuris      the folders of the public group
   * @param grp           the group
   * @param grpGuris      the folders of the group
   * @param isPublic      whether the folder is also added to the public group
   * @param groupSpecific whether the folder belongs to this group only (not to its sub groups)
   */
  public static void addGroupURIForSchemeHostPortPath(Database db, Group pub, Collection<GroupURI> pubGuris,
      Group grp, Collection<GroupURI> grpGuris, String scheme, String host, int port, String path,
      boolean isPublic, boolean groupSpecific) throws DatabaseException {
    // An alias is resolved first, so the folder is stored under the host's real name. An unknown
    // host throws before anything is created.
    String hostname = HostRule.resolveAlias(db, host);
    Host h = DatabaseQuery.getHostByName(db, hostname);
    if (h == null) throw new DatabaseException("Host does not exist: " + host);
    // The path is lower-cased so that the lookup and the stored row agree, and the cached access
    // check can match it.
    String lpath = path.toLowerCase();
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, hostname, port, lpath);
    if (guri == null) {
      guri = GroupURI.create(db);
      guri.setScheme(scheme);
      guri.setHost(h);
      guri.setPort(port);
      guri.setPath(lpath);
      guri = guri.insert(db);
    }
    // Both collections are checked and then updated in place. Repeated calls with the same
    // collections therefore never insert a second link.
    if (!grpGuris.contains(guri)) {
      // The group's own link may edit URIs; the public group's link may not and is never
      // group-specific.
      link(db, grp, guri, true, groupSpecific);
      grpGuris.add(guri);
    }
    if (isPublic && !pubGuris.contains(guri)) {
      link(db, pub, guri, false, false);
      pubGuris.add(guri);
    }
  }

  private static void link(Database db, Group group, GroupURI guri, boolean editURIs, boolean groupSpecific)
      throws DatabaseException {
    GroupURIForGroup gurifg = GroupURIForGroup.create(db);
    gurifg.setGroup(group);
    gurifg.setGroupURI(guri);
    gurifg.setEditURIs(editURIs);
    gurifg.setGroupSpecific(groupSpecific);
    gurifg.insert(db);
  }

  /** @return the folder path without its trailing wildcard and slash. */
  private static String folderPath(String path) {
    String p = path.endsWith("/*") || path.endsWith("/%") ? path.substring(0, path.length() - 1) : path;
    return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }

  /** Whether a folder pattern (exact path, "folder/" or "folder/*") contains the path. */
  private static boolean contains(String pattern, String path) {
    if (pattern.endsWith("*")) return path.startsWith(pattern.substring(0, pattern.length() - 1));
    // A pattern "folder/" also matches the path "folder" without the slash.
    return path.equals(pattern) || path.equals(folderPath(pattern));
  }
}

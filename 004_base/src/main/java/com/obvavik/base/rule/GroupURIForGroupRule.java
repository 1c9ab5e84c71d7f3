package com.obvavik.base.rule;

import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods related to GroupURIForGroup objects.
 */
public final class GroupURIForGroupRule {

  /**
   * Don't instantiate.
   */
  private GroupURIForGroupRule() {
  }

  /**
   * Returns one of the default Group objects for this collection of GroupURIForGroup objects.
   *
   * <p>If there are multiple such objects, the default is the one with the longest name.
   *
   * <p>TODO: if there's a conflict, then the oldest may be preferable.
   *
   * @param gurifgs the collection of GroupURIForGroup objects
   *
   * @return the default group, if applicable
   */
  public static @Nullable Group getDefaultGroupForGroupURIs(Collection<GroupURIForGroup> gurifgs) {
    // Only relations whose URI is the group's default count, and on ties the longer group name
    // wins.
    Group found = null;
    for (GroupURIForGroup gurifg : gurifgs) {
      Group grp = gurifg.getGroup();
      GroupURI guri = gurifg.getGroupURI();
      if (GroupURIRule.isDefaultGroupURI(guri, grp)) {
        // A longer name means deeper nesting, so a subgroup such as "acme-docs" is preferred over
        // "acme".
        if (found == null || found.getName().length() < grp.getName().length()) {
          found = grp;
        }
      }
    }
    return found;
  }

  /**
   * Returns the GroupURIForGroup relations of the GroupURI objects matching a specific URL.
   *
   * <p>TODO: a folder may match more than one GroupURIForGroup.
   *
   * @param db     the database
   * @param url    the URL of the request
   * @param folder the type of URL browse method (parsed as *)
   *
   * @return the matching relations, empty if none could be found
   *
   * @throws DatabaseException if there is a problem with the database
   */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsForURL(Database db, URL url, boolean folder) throws DatabaseException {
    Collection<GroupURIForGroup> gurifgs = new ArrayList<>();
    // Convert the URL to the parameters
    int urlPort = url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    // Check the host first
    String hostname = url.getHost();
    // Aliases are resolved first, so lookup and matching use the canonical host name.
    hostname = HostRule.resolveAlias(db, hostname);
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host != null) {
      // Get the best guris for the given parameters
      Collection<GroupURI> guris = URIRule.matchGroupURIs(db, url.getProtocol(), hostname, urlPort, url.getFile());
      // Get the relations for these guris
      for (GroupURI guri : guris) {
        if (folder && guri.getPath() != null && !guri.getPath().endsWith("/*"))
          continue;
        gurifgs.addAll(guri.getGroupURIForGroupsCol());
      }
    }
    return gurifgs;
  }

}

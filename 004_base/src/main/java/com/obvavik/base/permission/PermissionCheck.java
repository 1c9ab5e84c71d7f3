/*
 * Subclasses fill the protected fields with the group, URI, group URI or link being acted on, then
 * getPermissions derives ids and names from them and compares them with the context the
 * Permissions object last loaded. Only when something differs, the last status was not SUCCESS or
 * authentication is pending does it reset and reload from the database. hasAccess reads flags from
 * that same Permissions object, so they match this context only after getPermissions has run for
 * it.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Used as a container for data that will be required by the Permissions object to check and load user
 * permission to perform actions against the server.
 *
 */
public abstract class PermissionCheck {

  protected @Nullable Group grp = null;
  protected @Nullable URI uri = null;
  protected @Nullable GroupURI guri = null;
  protected @Nullable String uriString = null;
  protected @Nullable Boolean isFolder = null;
  protected boolean checkAllowed = true;
  protected boolean authenticated = false;
  protected boolean access = false;
  protected @Nullable XLink xl = null;

  public final void getPermissions(Database db, Permissions perm) throws PermissionException {

    // Get the group name
    String grpName = null;
    if (this.grp != null)
      grpName = this.grp.getName();

    // Get the URI (or group URI)
    Long uriid = null;
    Long guriid = null;
    if (this.uri != null) {
      uriid = this.uri.getId();
      // A set URI wins over a group URI and overwrites any uriString a subclass constructor
      // stored.
      this.uriString = URIRule.getURIString(this.uri);
      this.isFolder = "folder".equals(this.uri.getType());
    } else if (this.guri != null) {
      guriid = this.guri.getId();
      // Group URIs always count as folders, and their path is cut down by truncatePath before
      // being compared or stored.
      this.uriString = GroupURIRule.getURIString(this.guri);
      this.uriString = GroupURIs.truncatePath(uriString);
      this.isFolder = true;
    }

    // Get the xlink
    Long xlinkId = null;
    Set<String> xlinkGrpNames = null;
    if (this.xl != null) {
      xlinkId = this.xl.getId();
      // Collected into a set so the comparison with the cached names ignores order and duplicates.
      xlinkGrpNames = new HashSet<>(Groups.getGroupNames(XLinkRule.getGroups(this.xl)));
    }
    
    // Reset permissions and check
    if (!Objects.equals(grpName, perm.getGroupName()) ||
        !Objects.equals(uriid, perm.getUriId()) ||
        !Objects.equals(guriid, perm.getGroupUriId()) ||
        !Objects.equals(this.uriString, perm.getUriString()) ||
        !Objects.equals(this.isFolder, perm.getIsFolder()) ||
        !Objects.equals(xlinkId, perm.getXLinkId()) ||
        !Objects.equals(xlinkGrpNames, perm.getXLinkGroupNames()) ||
        perm.getStatus() != Permissions.Status.SUCCESS ||
        perm.getAuthenticate()) {
      // Example: two checks in a row on the same group and URI with a successful load reuse the
      // cached flags; changing only the link id forces this full reset and reload.
      perm.reset();
      perm.setGroupName(grpName);
      perm.setUriId(uriid);
      perm.setGroupUriId(guriid);
      perm.setUriString(this.uriString);
      perm.setIsFolder(this.isFolder);
      perm.setXLinkId(xlinkId);
      perm.setXLinkGroupNames(xlinkGrpNames);
      perm.loadPermissions(db);      
    }
    // Refreshed on every call, including when cached permissions were reused.
    this.authenticated = perm.isLoggedIn();
  }

  /**
   * Decides from the flags loaded into perm; db is there for extra lookups such as the member
   * record.
   */
  public abstract boolean hasAccess(Database db, Permissions perm);

  // Message explaining why the check failed, none by default
  public @Nullable String getMessage() {
    // Subclasses may override this to explain a refusal; null means no message.
    return null;
  }

}

package com.obvavik.base.permission;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIData;
import com.obvavik.base.rule.GroupURIForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.oauth.Scope;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * A class storing user permissions.
 */
@SuppressWarnings("javadoc")
public final class Permissions {


  /**
   * Define relevant string constants
   */
  public static final String SAVE_RELEASE = "save-release";
  public static final String CREATE_WORKFLOW = "create-workflow";
  public static final String EDIT_COMMENTS = "edit-comments";
  public static final String DELETE_COMMENTS = "delete-comments";
  public static final String ARCHIVE_COMMENTS = "archive-comments";
  public static final String DELETE_DOCUMENTS = "delete-documents";
  public static final String MANAGE_DOCUMENTS = "manage-documents";
  public static final String DELETE_MEMBERS = "delete-members";


  /**
   * Status Enum.
   */
  public enum Status {
    UNDEFINED, SUCCESS, ERROR, OTHER, RESPONSE_RETURNED
  }

  // The status of permission detection
  private Status status = Status.UNDEFINED;
  private @Nullable String statusMessage = null;

  // The resource being accessed
  private @Nullable String uriString = null;
  private @Nullable Boolean isFolder = null;
  private @Nullable Long uriId = null;
  private @Nullable Long guriId = null;
  private @Nullable Long xLinkId = null;
  private @Nullable Set<String> xLinkGroupNames = null;
  private @Nullable String groupName = null;

  // Other attributes
  private boolean authenticate = false;

  // The current user
  private @Nullable Long memberid = null;
  private boolean publicAccess = false;

  // Permissions
  private @Nullable UserDetails userDetails = null;
  private @Nullable String externalUserEmail = null;
  private @Nullable String externalUserFullName = null;
  private @Nullable String externalUserId = null;

  private boolean adminDatabase = false;
  private boolean adminSystem = false;
  private boolean createProject = false;
  private boolean develop = false;
  private boolean manageAccount = false;
  private boolean deleteMember = false;
  private boolean manageOAuth = false;
  private boolean manageWebhook = false;
  private boolean editAllURLs = false;
  private boolean addURLs = false;

  private boolean viewGroup = false;
  private boolean editGroup = false;
  private boolean archiveGroup = false;
  private boolean deleteGroup = false;
  private boolean configProject = false;
  private boolean viewMembers = false;
  private boolean viewURI = false;
  private boolean editURI = false;
  private boolean archiveURI = false;
  private boolean deleteURI = false;
  private boolean addXLinks = false;
  private boolean addEditXLinks = false;
  private boolean addWorkflowXLinks = false;
  private boolean setGroups = false;
  private boolean editXLinks = false;
  private boolean archiveXLinks = false;
  private boolean deleteXLinks = false;
  private boolean editAllXLinks = false;
  private boolean approveAllXLinks = false;
  private boolean archiveAllXLinks = false;
  private boolean assignAllXLinks = false;
  private boolean deleteAllXLinks = false;

  private Collection<String> addGroups = new ArrayList<>();
  private Collection<String> displayGroups = new ArrayList<>();

  /**
   * http request and response
   */
  private @Nullable HttpServletRequest req;
  private @Nullable HttpServletResponse res;

  /*
   * OAuth scopes defined for the access token
   */
  private @Nullable Set<Scope> scopes = null;

  /**
   * Caches the group URIs of the URI for the group in the login session,
   * unless they are already cached for the same group and URI.
   */
  private void cacheGroupURIs(final Database db, final @Nullable Group grp, final @Nullable URI uri)
      throws DatabaseException {

    if (grp == null || uri == null)
      return;

    if (this.req != null) {
      HttpSession session = this.req.getSession(false);
      // Nothing is cached without an existing session; no session is created here.
      if (session == null)
        return;

      WebTransaction wtr = new WebTransaction(session, "Login", false);

      Object groupObj = wtr.get("cachedGroupName");
      Object uriObj = wtr.get("cachedURIId");

      // The cache holds one group/URI pair at a time. It is rebuilt only when the group name or
      // the URI id changes.
      if (!grp.getName().equals(groupObj) || !uri.getId().equals(uriObj)) {
        Collection<GroupURIData> gurids = new ArrayList<>();
        Collection<GroupURI> guris = DatabaseQuery.getGroupURIsByURIGroup(db, uri, grp);
        for (GroupURI guri : guris) {
          GroupURIData gurid = new GroupURIData();
          gurid.setScheme(guri.getScheme());
          gurid.setHostName(guri.getHost().getName());
          gurid.setPort(guri.getPort());
          gurid.setPath(guri.getPath());
          gurids.add(gurid);
        }
        wtr.add("cachedGroupURIs", gurids);
        wtr.add("cachedGroupName", grp.getName());
        wtr.add("cachedURIId", uri.getId());
      }
    }
  }

  /**
   * Check if the authentication header states that automatic login is requested.
   *
   * @return An array of two elements containing the username and password
   */
  private @Nullable String[] getAutoLoginUsernamePassword() {
    String[] credentials = { null, null };
    if (this.req != null) {
      String authorization = this.req.getHeader("Authorization");
      if (authorization != null) {
        // Any other scheme, including Bearer, leaves both entries null. Invalid base64 does the
        // same. The caller then moves on to the remember-me cookie.
        if (authorization.startsWith("Basic")) {
          // Authorization: Basic base64credentials
          String base64 = authorization.substring("Basic".length()).trim();
          try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            String pair = new String(bytes, StandardCharsets.UTF_8);
            // The limit of 2 keeps colons inside the password: "user:pa:ss" gives ["user",
            // "pa:ss"]. A pair with no colon gives a one-element array, which is why the caller
            // checks length == 2.
            credentials = pair.split(":", 2);
          } catch (IllegalArgumentException ex) {
            // Do nothing
          }
        }
      } else {
        // Credentials are read from request parameters only when there is no Authorization header
        // at all.
        credentials = new String[] { this.req.getParameter("username"), this.req.getParameter("password") };
      }
    }
    return credentials;
  }

  // Access methods

  /**
   * @return The multiple add groups, empty if none
   */
  public Collection<String> getAddGroups() {
    return this.addGroups;
  }

  /**
   * @return The email for the external user.
   */
  public @Nullable String getExternalUserEmail() {
    return this.externalUserEmail;
  }

  /**
   * @return The full name for the external user, could be empty
   */
  public @Nullable String getExternalUserFullName() {
    return this.externalUserFullName;
  }

  /**
   * @return The external user ID or null when none defined.
   */
  public @Nullable String getExternalUserId() {
    return this.externalUserId;
  }

  /**
   * @return Whether <code>externalUserId</code> match the value for this user.
   */
  public boolean matchExternalUserId(final @Nullable String externalUserId) {
    return this.externalUserId != null && this.externalUserId.equals(externalUserId);
  }


  /**
   * @return The multiple display groups, empty if none
   */
  public Collection<String> getDisplayGroups() {
    return this.displayGroups;
  }

  /**
   * @return The status of the permissions
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @return The status message of the permissions or null if none defined.
   */
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Sets the status message.
   */
  public void setStatusMessage(final @Nullable String message) {
    this.statusMessage = message;
  }

  /**
   * @return The user MemberId
   */
  public @Nullable Long getMemberId() {
    return this.memberid;
  }

  /**
   * @return whether the user is logged in.
   */
  public boolean isLoggedIn() {
    return this.memberid != null;
  }

  /**
   * Sets the user MemberId
   *
   * @param id The user member ID
   */
  public void setMemberId(final Long id) {
    this.memberid = id;
  }

  /**
   * @return The user details
   */
  public @Nullable UserDetails getUserDetails() {
    return this.userDetails;
  }

  /**
   * Sets the user details
   *
   * @param details The UserDetails
   */
  public void setUserDetails(final UserDetails details) {
    this.userDetails = details;
  }

  /**
   * @return Administer Database?
   */
  public boolean getAdminDatabase() {
    return this.adminDatabase;
  }

  /**
   * @return Administer System?
   */
  public boolean getAdminSystem() {
    return this.adminSystem;
  }

  /**
   * @return Creat project?
   */
  public boolean getCreateProject() {
    return this.createProject;
  }

  /**
   * @return Develop?
   */
  public boolean getDevelop() {
    return this.develop;
  }

  /**
   * @return Manage Account?
   */
  public boolean getManageAccount() {
    return this.manageAccount;
  }

  /**
   * @return Delete Member?
   */
  public boolean getDeleteMember() {
    return this.deleteMember;
  }

  /**
   * @return Manage OAuth?
   */
  public boolean getManageOAuth() {
    return this.manageOAuth;
  }

  /**
   * @return Manage webhook?
   */
  public boolean getManageWebhook() {
    return this.manageWebhook;
  }

  /**
   * @return All URIs can be edited?
   */
  public boolean getEditAllURLs() {
    return this.editAllURLs;
  }

  /**
   * @return Can add URLs?
   */
  public boolean getAddURLs() {
    return this.addURLs;
  }

  /**
   * @return View previled groups?
   */
  public boolean getViewGroup() {
    return this.viewGroup;
  }

  /**
   * @return Edit groups?
   */
  public boolean getEditGroup() {
    return this.editGroup;
  }

  /**
   * @return Archive groups?
   */
  public boolean getArchiveGroup() {
    return this.archiveGroup;
  }

  /**
   * @return Delete groups?
   */
  public boolean getDeleteGroup() {
    return this.deleteGroup;
  }

  /**
   * @return Config project?
   */
  public boolean getConfigProject() {
    return this.configProject;
  }

  /**
   * @return View Members?
   */
  public boolean getViewMembers() {
    return this.viewMembers;
  }

  /**
   * @return View URI?
   */
  public boolean getViewURI() {
    return this.viewURI;
  }

  /**
   * @return Edit URI?
   */
  public boolean getEditURI() {
    return this.editURI;
  }

  /**
   * @return Archive URI?
   */
  public boolean getArchiveURI() {
    return this.archiveURI;
  }

  /**
   * @return Delete URI?
   */
  public boolean getDeleteURI() {
    return this.deleteURI;
  }

  /**
   * @return Add any XLink?
   */
  public boolean getAddXLinks() {
    return this.addXLinks;
  }

  /**
   * @return Add/Edit approved XLink?
   */
  public boolean getAddEditXLinks() {
    return this.addEditXLinks;
  }

  /**
   * @return Add/Edit workflow XLink?
   */
  public boolean getAddWorkflowXLinks() {
    return this.addWorkflowXLinks;
  }

  /**
   * @return Set XLink groups?
   */
  public boolean getSetGroups() {
    return this.setGroups;
  }

  /**
   * @return Edit approved XLink?
   */
  public boolean getEditXLinks() {
    return this.editXLinks;
  }

  /**
   * @return Archive approved XLink?
   */
  public boolean getArchiveXLinks() {
    return this.archiveXLinks;
  }

  /**
   * @return Delete approved XLink?
   */
  public boolean getDeleteXLinks() {
    return this.deleteXLinks;
  }

  /**
   * @return Edit any XLink?
   */
  public boolean getEditAllXLinks() {
    return this.editAllXLinks;
  }

  /**
   * @return Approve any XLink?
   */
  public boolean getApproveAllXLinks() {
    return this.approveAllXLinks;
  }

  /**
   * @return Archive any XLink?
   */
  public boolean getArchiveAllXLinks() {
    return this.archiveAllXLinks;
  }

  /**
   * @return Assign any XLink?
   */
  public boolean getAssignAllXLinks() {
    return this.assignAllXLinks;
  }

  /**
   * @return Delete any XLink?
   */
  public boolean getDeleteAllXLinks() {
    return this.deleteAllXLinks;
  }

  /**
   * See if the user has permission to perform the specified action
   *
   * @param db Where to load permissions from
   *
   * @throws PermissionException If neither the request nor the user details are set, or the permissions could not be loaded.
   */
  public void loadPermissions(final Database db) throws PermissionException {
    // At least one of the request or the user details must be present. Most later steps read
    // this.userDetails without a null check.
    if (this.req == null && this.userDetails == null)
      throw new PermissionException(new IllegalStateException("HTTP Request or User Details must be set."));

    try {
      // Declarations
      URI uri = null;
      GroupURI guri = null;
      boolean admin = false;
      boolean notUsersPersonalGroup = false;
      Role role = null;
      Group uriDefaultGroup;
      Collection<Group> grpc = new ArrayList<>();

      // Find the URI being accessed
      if (this.uriId != null) {
        uri = DatabaseQuery.getURIById(db, this.uriId);
      } else if (this.guriId != null) {
        guri = DatabaseQuery.getGroupURIById(db, this.guriId);
        if (guri == null)
          throw new DatabaseException("Group URI not found: " + this.guriId);
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(),
        guri.getHost().getName(), guri.getPort(), GroupURIs.truncatePath(guri.getPath()));
      }

      // Attempt to use access token for authentication or to use basic authentication
      if (!loadUserDetailsFromOAuth(db, uri) && !loadUserDetailsFromSession(db, uri))
        return;

      // Not logged?
      if (this.memberid == null && this.authenticate && this.req != null && this.res != null) {
        SecurityUtils.resource(this.req, this.res);
        this.status = Status.RESPONSE_RETURNED;
        return;
      } else if (this.memberid != null) {
        assert this.userDetails != null;
        admin = MemberRule.isAdministrator(this.userDetails.flags());
        // Logged-in members always count as public viewers. Anonymous users count only when
        // "publicEnable" contains "non-member".
        this.publicAccess = true;
      } else {
        // User not logged in
        String publicEnable = GlobalSettings.getString("publicEnable", "");
        if (publicEnable.contains("non-member")) {
          this.publicAccess = true;
        }
      }

      Collection<GroupURIForGroup> gurifgs = new ArrayList<>();
      this.displayGroups = new ArrayList<>();
      Collection<Group> rgrpc = new ArrayList<>();

      // A group is selected
      if (this.groupName != null) {
        // Standard access to group files
        notUsersPersonalGroup = isNotUsersPersonalGroup(db, this.groupName);

        // Get the group / user's access
        role = setGroupPermissions(db, grpc);

        // Set for use in resource logging
        rgrpc = new ArrayList<>(grpc);
      }

      // Is the URL given or is this an existing resource
      boolean external = false;
      if (uri != null) {
        // Get the URI's groups
        gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, uri);
        grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);

        // A URI reached through a group URI id is never treated as external.
        external = guri == null && URIs.isExternal(uri);
        role = setURIPermissions(db, uri, role, grpc, external);
      }
      // If the URI is not in the db, check if it is in ObvaVik anyway
      else if (this.uriString != null) {
        // Make sure the URL is valid
        URL url = null;
        try {
          url = new URL(this.uriString);
        } catch (MalformedURLException ex) {
          throw new PermissionException("Not a valid URL: " + this.uriString, ex);
        }

        // URI not in db?
        boolean folder = this.isFolder != null && this.isFolder.booleanValue();
        gurifgs = GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, folder);
        grpc = GroupRule.getGroupsFromGroupURIForGroups(gurifgs);

        // Get access
        external = URIRule.isExternal(url, db);
        role = setURIStringPermissions(role, grpc, external);
      }

      // Set the default group for the uri
      uriDefaultGroup = GroupURIForGroupRule.getDefaultGroupForGroupURIs(gurifgs);

      if (uriDefaultGroup != null) {
        notUsersPersonalGroup = isNotUsersPersonalGroup(db, uriDefaultGroup.getName());
      }

      // Set user permissions
      setRolePermissions(admin, role);

      // Set URL permissions
      setURLPermissions();

      // Set the archive group permissions
      boolean archived = setArchivePermissions(grpc);

      // Disabled if not found
      disableURIPermissions(admin, grpc, external);

      // View URI
      setViewURIPermissions(db, grpc, external);

      // Taken before non-comment groups are removed, so the scope check sees every group of the
      // resource.
      Collection<Group> resourceGroups = new ArrayList<>(grpc);
      // Set permissions for the groups
      if (resourceGroups.isEmpty()) {
        // Fall back on the XLink groups or the selected group
        if (this.xLinkGroupNames != null) {
          // Keep valid groups
          resourceGroups = GroupRule.removeAdminGroup(GroupRule.getGroupsByNames(db, this.xLinkGroupNames));
        } else if (this.groupName != null)
          resourceGroups = rgrpc;
      }

      // Remove the groups the user cannot comment in
      grpc = MemberRule.removeNonCommentGroups(grpc, this.userDetails.flags());

      setSelectedGroupPermissions(admin, role, grpc, gurifgs, external, uriDefaultGroup, archived);

      // Set the XLink permissions from the autenticate xlinkGroupIds
      setXLinkPermissions(admin);

      setPersonalGroupPermissions(admin, notUsersPersonalGroup);

      // Restrict the permissions based on the role
      restrictPermissionsByScope(db, admin, resourceGroups, external);
    } catch (DatabaseException | ServletException | IOException ex) {
      throw new PermissionException(ex);
    }
    // Update status
    this.status = Status.SUCCESS;
  }

  /**
   * A personal group that is not the user's keeps only addXLinks. The exception is an admin when
   * "adminEnable" contains "access-personal".
   */
  private void setPersonalGroupPermissions(final boolean admin, final boolean notUsersPersonalGroup) {
    String adminEnable = GlobalSettings.getString("adminEnable", "");
    if (notUsersPersonalGroup && (!admin || !adminEnable.contains("access-personal"))) {
      // Don't allow anyone but the group's owner to access it (except special administrators)
      boolean addXlinks = this.addXLinks;
      // addXLinks is saved around the reset so that comments can still be added.
      resetPermissions();
      this.addXLinks = addXlinks;

      // Administrators keep some management permissions
      if (admin) {
        this.adminSystem = true;
        this.editGroup = true;
        this.viewMembers = true;
      }
    }
  }

  /**
   * Does nothing unless XLink group names were set. Membership in any one of those groups is
   * enough for each flag.
   */
  private void setXLinkPermissions(final boolean admin) {
    if (this.xLinkGroupNames != null) {
      boolean approver = false;
      boolean manager = false;
      boolean contributor = false;
      if (this.memberid != null) {
        for (String name : this.xLinkGroupNames) {
          if (!approver) {
            approver = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name, "a");
          }
          if (!manager) {
            manager = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name, "e");
          }
          if (!contributor) {
            contributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), name, "c");
          }
        }
      }

      if (contributor || admin || manager) {
        // Plain contributors lose every "all XLinks" right. Managers who are not approvers lose
        // only approving.
        if (!admin && !manager) {
          this.editAllXLinks = false;
          this.archiveAllXLinks = false;
          this.deleteAllXLinks = false;
          this.approveAllXLinks = false;
        } else if (!admin && !approver) {
          this.approveAllXLinks = false;
        }
      } else {
        // Without any role in the XLink groups, only addXLinks, the add/edit flags and assigning
        // are left.
        this.setGroups = false;
        this.editXLinks = false;
        this.archiveXLinks = false;
        this.deleteXLinks = false;
        this.editAllXLinks = false;
        this.archiveAllXLinks = false;
        this.deleteAllXLinks = false;
        this.approveAllXLinks = false;
      }
    }
  }

  private void setSelectedGroupPermissions(final boolean admin, final Role role,
                                           Collection<Group> grpc, final Collection<GroupURIForGroup> gurifgs,
                                           final boolean external, final @Nullable Group uriDefaultGroup,
                                           final boolean archived) throws DatabaseException {
    String reviewerEnable = GlobalSettings.getString("reviewerEnable", "");
    String contributorDisable = GlobalSettings.getString("contributorDisable", "");

    // Add the displayGroups
    MemberRule.addMemberGroupNames(this.displayGroups, this.userDetails.flags());

    // Add the addGroups
    this.addGroups = Groups.getGroupNames(grpc);

    if (!external) {
      // When a group is selected, its own addXLinks result must already be true. Adding also needs
      // at least one commentable group and a resource that is not archived.
      this.addXLinks = (this.groupName == null || this.addXLinks) && !this.addGroups.isEmpty() && !archived;
    }
    if (!this.addGroups.isEmpty() && !archived) {
      if (uriDefaultGroup != null) {
        // Contributing in the default group counts only when no group is selected or the default
        // group is the selected one.
        this.addEditXLinks = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(),
        uriDefaultGroup.getName(), "c")
        && (this.groupName == null || this.groupName.equals(uriDefaultGroup.getName()));

        // Check if the user is a contributor for an editable group URI relating to the selected group
        if (!this.addEditXLinks) {
          this.addEditXLinks = MemberRule.isContributorForEditableGroupURI(this.userDetails.flags(), gurifgs,
          "c", this.groupName);
        }
        this.editURI = this.addEditXLinks;

        // Manager can edit any uri
        if (this.editURI && contributorDisable.contains(MANAGE_DOCUMENTS)) {
          this.editURI = MemberRule.isContributorForEditableGroupURI(this.userDetails.flags(), gurifgs, "e",
          this.groupName);
        }
        this.archiveURI = this.editURI;

        // Reviewers in the default group may add workflow XLinks only when "reviewerEnable" allows
        // saving a release or creating a workflow.
        this.addWorkflowXLinks = (this.addEditXLinks
            || (reviewerEnable.contains(SAVE_RELEASE) || reviewerEnable.contains(CREATE_WORKFLOW))
            && MemberRule.isReviewerForGroupName(this.userDetails.flags(), uriDefaultGroup.getName()));
      } else if (this.groupName != null) {
        // Check if the selected group was allocated
        if (this.addGroups.contains(this.groupName)) {
          this.addEditXLinks = this.setGroups;
        } else {
          this.editURI = false;
          this.archiveURI = false;
          this.deleteURI = false;
          if (!external) {
            this.addEditXLinks = false;
          }
        }
        // See if there is a reviewer status for the selected group
        this.addWorkflowXLinks = (this.addEditXLinks
            || (reviewerEnable.contains(SAVE_RELEASE) || reviewerEnable.contains(CREATE_WORKFLOW))
            && MemberRule.isReviewerForGroupName(this.userDetails.flags(), this.groupName));
      } else {
        // With no default group and no selected group, rights follow setGroups. Being a reviewer
        // in any comment group then adds workflow XLinks.
        this.addEditXLinks = this.setGroups;
        this.addWorkflowXLinks = this.setGroups;
        if (reviewerEnable.contains(SAVE_RELEASE) || reviewerEnable.contains(CREATE_WORKFLOW)) {
          for (Group grp : grpc) {
            if (MemberRule.isReviewerForGroupName(this.userDetails.flags(), grp.getName())) {
              this.addWorkflowXLinks = true;
              break;
            }
          }
        }
      }
    }

    // Assign any XLink
    if (!admin && role == null) {
      this.assignAllXLinks = this.addXLinks;
    }
  }

  private void setViewURIPermissions(final Database db, final Collection<Group> grpc, final boolean external)
      throws DatabaseException {
    String globalTemplate = GlobalSettings.getGlobalTemplate("");
    // Skipped when viewing is already allowed. Otherwise viewing comes from membership, the public
    // flag "p", or a "-help" group.
    if (!this.viewURI) {
      for (Group grp : grpc) {
        // Update the member flags if they have permission to view the group
        if (this.userDetails.getFlags(grp.getName()) != null || (grp.hasFlag('p') && this.publicAccess)) {
          this.viewURI = true;
        }
        // have they requested help in a project they belong to.
        else if (grp.getName().endsWith("-help")) {
          String project = GroupRule.getParentProjectName(grp.getName());
          // For a "-help" group, viewing needs a logged-in member who belongs to the parent
          // project or whose parent project is the global template.
          this.viewURI = this.viewURI || this.memberid != null
              && (globalTemplate.equals(project) || this.userDetails.getFlags(project) != null);
        }

        // Should we store the details of this group and document?
        if (this.viewURI && this.uriId != null) {
          // Group URIs are cached for every group that grants viewing, not only the first one.
          cacheGroupURIs(db, grp, DatabaseQuery.getURIById(db, this.uriId));
        }
      }
    }

    // Make sure the URI is part of the group
    Collection<String> grpcNames = Groups.getGroupNames(grpc);
    // A selected group decides viewing by itself. An internal URI outside that group cannot be
    // viewed even if another group would allow it.
    if (this.groupName != null) {
      if (external) {
        this.viewURI = this.viewGroup;
        this.editURI = false;
        this.archiveURI = false;
        // Deleting an external URL from inside a group also needs the right to edit all URLs.
        this.deleteURI = this.editAllURLs && this.deleteURI;
      } else if (grpcNames.contains(this.groupName) || (grpcNames.contains("public") && this.publicAccess)) {

        this.viewURI = this.viewGroup;

        // Handle request for help.
        if (!this.viewURI && this.groupName.endsWith("-help")) {
          String project = GroupRule.getParentProjectName(this.groupName);
          this.viewURI = this.memberid != null
              && (globalTemplate.equals(project) || this.userDetails.getFlags(project) != null);
        }
      } else
        this.viewURI = false;
    }

    else if (this.memberid != null && external) {
      this.viewURI = true;
    }
  }

  /**
   * A resource that was named but has no groups loses editing and archiving. Internal resources
   * also lose viewing and deleting.
   */
  private void disableURIPermissions(final boolean admin, final Collection<Group> grpc, final boolean external) {
    // Disabled if not found
    if ((this.uriId != null || this.guriId != null || this.uriString != null) && grpc.isEmpty()) {
      this.editURI = false;
      this.archiveURI = false;
      // Deletion survives only for external URLs when a group is selected or the user is an admin.
      if (!external || this.groupName == null && !admin) {
        this.deleteURI = false;
      }
      if (!external) {
        this.viewURI = false;
      }
    }
  }

  /**
   * Only flags "d" and groups that are not public are considered. For example, [archived, public]
   * is archived, but any non-public group that is not archived makes the whole resource
   * non-archived. An empty list counts as not archived.
   */
  private boolean setArchivePermissions(Collection<Group> grpc) {
    // Position the user as read only if a ARCHIVE group
    boolean archived = false;
    for (Group grp : grpc) {
      if (grp.hasFlag('d')) {
        archived = true;
      } else {
        // Switch the archived flag off if one of the non-public groups is NOT archived
        if (!GroupRule.isPublicGroup(grp.getName())) {
          archived = false;
          break;
        }
      }
    }

    // Archived resources are read-only for comments and XLinks. Deleting all XLinks and setting
    // groups are left unchanged.
    if (archived) {
      this.addXLinks = false;
      this.addEditXLinks = false;
      this.addWorkflowXLinks = false;
      this.editXLinks = false;
      this.archiveXLinks = false;
      this.deleteXLinks = false;
      this.editAllXLinks = false;
      this.approveAllXLinks = false;
      this.assignAllXLinks = false;
      this.archiveAllXLinks = false;
    }
    return archived;
  }

  /**
   * Any group with "u" grants editing and adding all URLs. Any group with "c" grants only adding
   * them.
   */
  private void setURLPermissions() {
    // Change the URL permissions if manage url permissions
    if (!this.editAllURLs) {
      for (String flags : this.userDetails.flags().values()) {
        if (flags.indexOf('u') != -1) {
          this.editAllURLs = true;
          this.addURLs = true;
          break;
        }
      }
    }
    // Change the URL permissions if manage new url permissions
    if (!this.addURLs) {
      for (String flags : this.userDetails.flags().values()) {
        if (flags.indexOf('c') != -1) {
          this.addURLs = true;
          break;
        }
      }
    }
  }

  /**
   * Admin overrides the role. With no role and no admin, nothing is granted here.
   */
  private void setRolePermissions(final boolean admin, final Role role) {
    String contributorDisable = GlobalSettings.getString("contributorDisable", "");
    String managerDisable = GlobalSettings.getString("managerDisable", "");
    String managerEnable = GlobalSettings.getString("managerEnable", "");

    // Change the group permissions if an administrator
    if (admin) {
      setAdminPermissions();
    } else if (role == Role.APPROVER || role == Role.MANAGER) {
      this.editURI = true;
      this.archiveURI = true;
      // Managers and approvers delete documents and comments only when "managerEnable" opts in.
      // Editing and archiving comments are on unless disabled.
      this.deleteURI = managerEnable.contains(DELETE_DOCUMENTS);
      this.setGroups = true;
      this.editXLinks = !contributorDisable.contains(EDIT_COMMENTS);
      this.archiveXLinks = !contributorDisable.contains(ARCHIVE_COMMENTS);
      this.deleteXLinks = managerEnable.contains(DELETE_COMMENTS);
      this.editAllXLinks = !managerDisable.contains(EDIT_COMMENTS);
      this.archiveAllXLinks = !managerDisable.contains(ARCHIVE_COMMENTS);
      this.deleteAllXLinks = managerEnable.contains(DELETE_COMMENTS);
      this.assignAllXLinks = true;

      // Allow approver to handle Submitted for review comments
      if (role == Role.APPROVER) {
        this.approveAllXLinks = true;
      }
    }
    // Allow a contributor to do see comments, XLinks and assign tasks
    else if (role == Role.CONTRIBUTOR) {
      this.setGroups = true;

      // Contributors edit and archive documents unless "contributorDisable" has
      // "manage-documents". Archiving always follows editing.
      this.editURI = !contributorDisable.contains(MANAGE_DOCUMENTS);
      this.archiveURI = this.editURI;

      this.editXLinks = !contributorDisable.contains(EDIT_COMMENTS);
      this.archiveXLinks = !contributorDisable.contains(ARCHIVE_COMMENTS);

      // Allow any contributor to assign tasks
      this.assignAllXLinks = true;
    }
  }

  private @Nullable Role setURIStringPermissions(@Nullable Role role, final Collection<Group> grpc,
      final boolean external) {
    // Viewing a URL that is not in the database needs the "public" group and public access.
    this.viewURI = Groups.getGroupNames(grpc).contains("public") && this.publicAccess;

    boolean uriApprover = false;
    boolean uriManager = false;
    boolean uriContributor = false;
    // Anonymous users keep all three flags false, so restrictRole drops any role to null.
    if (this.memberid != null) {
      for (Group g : grpc) {
        // Get the group name
        String groupName = g.getName();

        if (!uriApprover) {
          uriApprover = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), groupName, "a");
        }
        if (!uriManager) {
          uriManager = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), groupName, "e");
        }
        if (!uriContributor) {
          uriContributor = MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), groupName, "c");
        }
      }
    }
    role = restrictRole(role, uriApprover, uriManager, uriContributor);
    // External URLs allow editing and archiving any XLink here. Later steps may take that back.
    if (external) {
      this.editXLinks = true;
      this.archiveXLinks = true;
      this.editAllXLinks = true;
      this.archiveAllXLinks = true;
    }
    return role;
  }

  private @Nullable Role setURIPermissions(final Database db, final URI uri, @Nullable Role role,
      final Collection<Group> grpc, final boolean external) throws DatabaseException {
    this.viewURI = Groups.getGroupNames(grpc).contains("public") && this.publicAccess;
    // Store details for the shared file if it is public
    if (this.viewURI) {
      // Group URIs are cached under the public group only when viewing was granted through it.
      cacheGroupURIs(db, GroupRule.getPublicGroup(db), uri);
    }
    if (external) {
      this.editXLinks = true;
      this.archiveXLinks = true;
      this.editAllXLinks = true;
      this.archiveAllXLinks = true;

      // Allow approver or contributor to edit an external URL
      if (role == Role.APPROVER) {
        this.addEditXLinks = true;
        // Only allow approver to approver request
        this.approveAllXLinks = true;
      } else if (role == Role.CONTRIBUTOR) {
        this.addEditXLinks = true;
      }
    }

    boolean uriApprover = false;
    boolean uriManager = false;
    boolean uriContributor = false;

    if (this.memberid != null) {
      // Apply to all groups
      if (this.groupName == null || role == Role.APPROVER) {
        uriApprover = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "a");
      }
      if (this.groupName == null || role == Role.MANAGER) {
        uriManager = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "e");
      }
      if (this.groupName == null || role == Role.CONTRIBUTOR) {
        uriContributor = MemberRule.isContributorForURIIdFlag(db, this.userDetails.flags(), uri.getId(), "c");
      }
    }

    role = restrictRole(role, uriApprover, uriManager, uriContributor);

    return role;
  }

  private @Nullable Role restrictRole(@Nullable Role role, final boolean uriApprover, final boolean uriManager,
      final boolean uriContributor) {
    // Restrict role for resource permissions
    Role contributorRole = uriContributor ? Role.CONTRIBUTOR : null;
    // Roles fall back from approver to manager to contributor to null. For example, uriApprover
    // false, uriManager false and uriContributor true gives CONTRIBUTOR when no group is selected.
    Role managerRole = uriManager ? Role.MANAGER : contributorRole;

    // With no group selected, the role comes only from the URI flags, whatever was passed in. With
    // a group selected, a role can only keep its level or drop, never rise. For example, MANAGER
    // without the "e" flag on the URI becomes CONTRIBUTOR or null.
    if (this.groupName == null || role == Role.APPROVER) {
      role = uriApprover ? Role.APPROVER : managerRole;
    } else if (role == Role.MANAGER) {
      role = managerRole;
    } else if (role == Role.CONTRIBUTOR) {
      role = contributorRole;
    }
    return role;
  }

  private void restrictPermissionsByScope(final Database db, final boolean admin, final Collection<Group> grpc,
      final boolean external) throws PermissionException, DatabaseException {
    // If scope is defined ensure we correctly restrict the permissions
    if (this.scopes != null && !this.scopes.contains(Scope.ALL)) {
      // For admin, the scope may restrict the permissions
      if (admin && this.scopes.contains(Scope.ADMIN)) {
        // Don't modify the admin permissions
        return;
      }

      String managerEnable = GlobalSettings.getString("managerEnable", "");

      Group currentGroup = null;
      // Extend the project permission to allow other team members to configure the project
      boolean configureProject = false;

      if (this.groupName != null) {
        currentGroup = getCurrentGroup(db);
        // Allow a manager of the template project to configure any project
        Group templateProject = GroupRule.getTemplateProject(db, currentGroup);
        if (templateProject != null) {

          // Allow global managers to all projects based
          // Configure project for server or organisation
          String flags = this.userDetails.getFlags(templateProject.getName());
          // Server manager
          if (flags == null || flags.contains("i")) {
            configureProject = this.configProject && this.scopes.contains(Scope.SERVER_PROJECT_MANAGER);
          }
          // Organisation manager
          else {
            configureProject = this.configProject && this.scopes.contains(Scope.PROJECT_MANAGER);
          }
        }
      }

      // Restrict to the access token scope
      boolean contributor = scopesContain(Scope.CONTRIBUTOR, Scope.MANAGER, Scope.APPROVER)
          || admin && scopesContain(Scope.SERVER_CONTRIBUTOR, Scope.SERVER_MANAGER, Scope.SERVER_APPROVER);

      boolean addURL = this.addURLs && contributor;
      boolean editURL = this.editAllURLs && contributor;

      // Restrict permissions as defined by the project
      if (currentGroup != null && GroupRule.isProject(currentGroup)) {
        // Does the user belong to the group
        String flags = this.userDetails.getFlags(currentGroup.getName());
        // Flags that are missing or contain "i" mark a server project. A non-admin there keeps
        // only viewing the group.
        boolean serverProject = flags == null || flags.contains("i");
        boolean view = this.viewGroup;

        if (serverProject && !admin) {
          resetPermissions();

          this.viewGroup = view;
        } else if (!scopesContain(Scope.PROJECT_MANAGER, serverProject)) {
          // The project contributor scope removes only the group management rights. Without it
          // everything is reset, and viewing stays only for members or admins with the project
          // creator scope.
          if (scopesContain(Scope.PROJECT_CONTRIBUTOR, serverProject)) {
            this.editGroup = false;
            this.archiveGroup = false;
            this.deleteGroup = false;
          } else {

            // Restrict all permissions
            resetPermissions();

            // Can view requests to join the group and any error information
            if (flags != null || admin && scopes.contains(Scope.PROJECT_CREATOR)) {
              this.viewGroup = view;
            }
          }
        }

        // Update restricted flags with calculated flags
        this.configProject = configureProject;
        this.addURLs = addURL;
        this.editAllURLs = editURL;

        // Add other admin scope permissions
        restrictAdminPermissions(admin);
      }

      // No group selected, this maybe public files or predefined collection of files
      else {
        // A resource with no groups is treated as server-wide. So is one where every group's flags
        // are missing or contain "i".
        boolean serverGroup = true;
        boolean publicUri = false;
        boolean publicComments = false;

        for (Group grp : grpc) {
          // Set by server group?
          String flags = this.userDetails.getFlags(grp.getName());
          if (flags != null && !flags.contains("i")) {
            serverGroup = false;
          }
          // Public group or global public flag?
          if ((grp.hasFlag('p') || GroupRule.isPublicGroup(grp.getName())) && this.publicAccess) {
            publicUri = true;
          }
          // Public comments?
          if (grp.hasFlag('a')) {
            publicComments = true;
          }
        }

        // The admin can still access server permissions
        if (!serverGroup || admin) {
          // Restrict permissions to the scope of the access token
          if (scopesContain(Scope.APPROVER, serverGroup)) {
            // Approver keeps all permissions
          } else if (scopesContain(Scope.MANAGER, serverGroup)) {
            this.deleteGroup = false;
            // The manager scope keeps deletes only when "managerEnable" permits them, and never
            // keeps approving or deleting groups.
            this.deleteURI = this.deleteURI && managerEnable.contains(DELETE_DOCUMENTS);
            this.deleteXLinks = this.deleteXLinks && managerEnable.contains(DELETE_COMMENTS);
            this.approveAllXLinks = false;
            this.deleteAllXLinks = this.deleteAllXLinks && managerEnable.contains(DELETE_COMMENTS);
          } else if (scopesContain(Scope.CONTRIBUTOR, serverGroup)) {
            restrictPermissionsToContributor();
          } else if (scopesContain(Scope.REVIEWER, serverGroup)) {
            restrictPermissionsToReviewer();
          } else if (scopesContain(Scope.GUEST, serverGroup)) {
            // Can see public groups only
            this.addXLinks = false;
            this.viewMembers = false;
            this.assignAllXLinks = false;
            this.addWorkflowXLinks = false;
            restrictPermissionsToReviewer();
          } else {
            // External URLs with no groups stay viewable for logged-in members.
            restrictToPublicOnly(currentGroup, publicUri, publicComments, external && grpc.isEmpty());
          }
        } else {
          restrictToPublicOnly(currentGroup, publicUri, publicComments, external && grpc.isEmpty());
        }

        // Update restricted flags with calculated flags
        this.configProject = configureProject;
        this.addURLs = addURL;
        this.editAllURLs = editURL;

        // Add other admin scope permissions
        restrictAdminPermissions(admin);
      }
    }
  }

  private void restrictAdminPermissions(final boolean admin) {
    if (admin) {
      String adminEnable = GlobalSettings.getString("adminEnable", "");

      // Under a limited scope, an admin never keeps database or system administration. Other admin
      // rights need their own scopes.
      this.adminDatabase = false;

      this.adminSystem = false;
      this.createProject = this.scopes.contains(Scope.PROJECT_CREATOR);
      this.develop = this.scopes.contains(Scope.DEVELOPER);
      this.manageAccount = this.scopes.contains(Scope.ACCOUNT_MANAGER);
      // Deleting members needs both "adminEnable" and the account manager scope.
      this.deleteMember = adminEnable.contains(DELETE_MEMBERS) && this.scopes.contains(Scope.ACCOUNT_MANAGER);
      this.manageOAuth = this.scopes.contains(Scope.OAUTH_MANAGER);
      this.manageWebhook = this.scopes.contains(Scope.WEBHOOK_MANAGER);
    }
  }

  private void restrictPermissionsToReviewer() {
    String reviewerEnable = GlobalSettings.getString("reviewerEnable", "");

    this.editURI = false;
    this.archiveURI = false;
    this.addEditXLinks = false;
    this.setGroups = false;
    this.editXLinks = false;
    this.archiveXLinks = false;

    // Reviewers keep workflow XLinks only if "reviewerEnable" allows it. They also get every
    // contributor restriction.
    if (!reviewerEnable.contains(SAVE_RELEASE) && !reviewerEnable.contains(CREATE_WORKFLOW)) {
      this.addWorkflowXLinks = false;
    }
    restrictPermissionsToContributor();
  }

  private void restrictPermissionsToContributor() {
    this.editGroup = false;
    this.archiveGroup = false;
    this.deleteGroup = false;
    this.deleteURI = false;
    this.deleteXLinks = false;
    this.editAllXLinks = false;
    this.approveAllXLinks = false;
    this.archiveAllXLinks = false;
    this.deleteAllXLinks = false;
  }

  private void restrictToPublicOnly(final @Nullable Group currentGroup, final boolean publicUri,
      final boolean publicComments, final boolean external) {
    // Resets first, then grants only public viewing and commenting.
    resetPermissions();
    // Main revoked permissions
    if (currentGroup != null) {
      // Condition for viewing the group
      this.viewGroup = currentGroup.hasFlag('p') && this.publicAccess;
    }
    this.viewURI = publicUri || (external && this.memberid != null);
    // Public comments come from the "a" flag on any of the groups.
    this.addXLinks = publicComments;
  }

  private boolean scopesContain(Scope... scope) {
    for (Scope s : scope) {
      // Returns on the first scope the token holds, so the arguments are alternatives, not
      // requirements. This needs this.scopes to be non-null; every caller runs inside the scopes
      // != null branch of restrictPermissionsByScope.
      if (this.scopes.contains(s))
        return true;
    }

    return false;
  }

  private boolean scopesContain(Scope scope, boolean server) {
    if (server) {
      // Turns a scope into its server variant by looking up "server-" followed by the scope's
      // string form. The server branch therefore only matches if Scope.fromString accepts that
      // composed name.
      scope = Scope.fromString("server-" + scope);
    }

    return this.scopes.contains(scope);
  }

  private @Nullable Role setGroupPermissions(final Database db, final Collection<Group> grpc)
      throws PermissionException, DatabaseException {
    // Stays null for anonymous users.
    Role role = null;

    Group grp = getCurrentGroup(db);
    // The selected group must exist; getCurrentGroup throws PermissionException otherwise.
    this.viewGroup = grp.hasFlag('p') && this.publicAccess;

    // Logged in for group?
    if (this.memberid != null) {
      String flags = this.userDetails.getFlags(this.groupName);
      this.viewURI = flags != null;
      // Members whose flags contain "g" cannot see the member list.
      this.viewMembers = flags != null && flags.indexOf('g') == -1;

      if (!this.viewGroup) {
        this.viewGroup = flags != null;
      }

      // Get the member's group status
      if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "a")) {
        role = Role.APPROVER;
      } else if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "e")) {
        role = Role.MANAGER;
      } else if (MemberRule.isContributorForGroupNameFlag(this.userDetails.flags(), this.groupName, "c")) {
        role = Role.CONTRIBUTOR;
      }
    }

    // The selected group is added to the caller's list, which the caller copies for resource
    // logging.
    grpc.add(grp);

    if (role == Role.APPROVER || role == Role.MANAGER) {
      // Enable general group permissions
      this.editGroup = true;
      this.archiveGroup = true;
    }

    // Adding XLinks needs at least one group the user can comment in.
    this.addXLinks = !MemberRule.removeNonCommentGroups(grpc, this.userDetails.flags()).isEmpty();

    // Get the people who can configure the project (in case the group is a project)
    Group templateProj = GroupRule.getTemplateProject(db, grp);
    // Managers ("e") of the template project can configure any project based on it.
    if (templateProj != null && GroupRule.isProject(templateProj) && MemberRule
        .isContributorForGroupNameFlag(this.userDetails.flags(), templateProj.getName(), "e")) {
      this.configProject = true;
    }

    return role;
  }

  private Group getCurrentGroup(final Database db) throws QueryFailedException, PermissionException {
    // Load the selected group
    Group grp = DatabaseQuery.getGroupByName(db, this.groupName);
    if (grp == null)
      throw new PermissionException("Group not found: " + this.groupName);

    return grp;
  }

  private boolean loadUserDetailsFromOAuth(final Database db, final @Nullable URI uri) throws QueryFailedException {
    // Use access token to authenticate call
    if (this.req == null)
      return false;

    String header = this.req.getHeader("Authorization");
    if (Strings.isEmpty(header))
      return false;

    String method = HTTP.getAuthScheme(header);
    // Only the Bearer scheme is used here. Basic credentials are handled by the session login.
    if (!"Bearer".equals(method))
      return false;

    String code = HTTP.getBearerToken(header);
    if (code == null || code.isEmpty())
      return false;

    AccessTokenManager manager = AccessTokenManager.singleton();
    AccessToken token = manager.get(code);

    // Check the token has not expired
    if (token == null || token.hasExpired())
      return false;

    Long memid = token.getMemberId();
    Member mem = DatabaseQuery.getMemberById(db, memid);
    // Tokens belonging to members that are not activated, or are disabled, are ignored as if no
    // token were sent.
    if (!MemberRule.isMemberActivated(mem) || MemberRule.isMemberDisabled(mem))
      return false;

    // logging the user out of their current session when using OAuth
    HttpSession session = this.req.getSession(false);
    if (session != null && SecurityUtils.getSessionMemberId(session) != null) {
      // A valid bearer token replaces any logged-in session, so the request runs only as the
      // token's member with the token's scopes.
      session.invalidate();
    }

    this.memberid = memid;

    UserDetailsManager userManager = new UserDetailsManager();
    this.userDetails = userManager.get(db, memid,
        this.groupName != null && this.groupName.startsWith("archive-") || URIRule.isArchivedGroup(uri));
    // Only OAuth sets the scopes. Session logins leave them null, so restrictPermissionsByScope
    // changes nothing for them.
    this.scopes = Scope.fromDelimitedString(token.scope());

    // Attributes exposed to later handlers of the same request.
    this.req.setAttribute("ps-token", code);
    this.req.setAttribute("ps-memberid", memid);
    this.req.setAttribute("ps-username", mem.getUsername());
    return true;
  }

  private boolean loadUserDetailsFromSession(final Database db, final @Nullable URI uri)
      throws DatabaseException, PermissionException {
    // Use standard login
    if (this.req == null)
      return true;

    // Creates a session if none exists, so the session reads below never see null.
    HttpSession session = this.req.getSession(true);
    // Check if an automatic login is requested
    if (SecurityUtils.getSessionMemberId(session) == null) {
      String[] cred = getAutoLoginUsernamePassword();
      // Check for remember me cookie
      if (cred[0] == null && cred[1] == null && this.res != null) {
        SecurityUtils.RememberMe result = SecurityUtils.checkRememberMeCookie(db, this.req, this.res);
        if (result != null) {
          SecurityLog.setupUser(result.member);
          // Do not forget to verify the CSRF Tokens
          if (!CSRF.validateOriginReferer(this.req, db)) {
            this.status = Status.OTHER;
            return false;
          }
          SecurityUtils.login(db, result.member.getUsername(), this.req);
          session = this.req.getSession();
          // The remember-me token is deleted once used and the deletion committed, so each cookie
          // token logs in at most once.
          result.token.delete(db);

          Transaction tr = new Transaction(db);
          if (tr != null) {
            tr.commitAndStart();
          }
        }
      } else if (cred.length == 2 && cred[0] != null && cred[1] != null) {
        boolean valid;
        try {
          // A locked account stops the load with a message for the user. A plain wrong password
          // only leaves the request anonymous.
          valid = SecurityUtils.checkPassword(db, cred, SecurityUtils.getRemoteIP(this.req));
        } catch (LockedAccountException ex) {
          this.status = Status.OTHER;
          this.statusMessage = "Account " + ex.getLockedUsername()
              + " has been locked due to incorrect logins, please try again later.";
          return false;
        }
        if (valid) {
          // Check if the user can login with password
          Member mem = DatabaseQuery.getMemberByUsername(db, cred[0]);
          if (mem != null) {
            SecurityLog.setupUser(mem);
          }
          // A correct password still does not log in a member who is not activated or is disabled.
          if (MemberRule.isMemberActivated(mem) && !MemberRule.isMemberDisabled(mem)) {
            // Stop any deprecated error methods used by API requests
            if (WebUtilities.deprecatedError(this.req, this.res, "with login")) {
              this.status = Status.OTHER;
              return false;
            }

            // Do not forget to verify the CSRF Tokens
            if (!CSRF.validateOriginReferer(this.req, db)) {
              this.status = Status.OTHER;
              return false;
            }
            SecurityUtils.login(db, cred[0], this.req);
            session = this.req.getSession();
          }
        }
      }
    }

    // Archived groups are included when the group, the URI or the session marks them as archived.
    boolean archived = this.groupName != null && this.groupName.startsWith("archive-")
        || URIRule.isArchivedGroup(uri) || SecurityUtils.getArchivedGroups(session);

    this.memberid = SecurityUtils.getSessionMemberId(session);

    // Get the member's flags
    UserDetailsManager userManager = new UserDetailsManager();
    // Cached details are tried first. The database is only read when nothing is cached, and that
    // is also when a disabled member gets logged out.
    this.userDetails = userManager.get(this.memberid, archived);
    // No cached details, validate member and store details
    if (this.userDetails == null) {
      // If member is disabled then force logout
      Member mem = DatabaseQuery.getMemberById(db, this.memberid);
      // A disabled member loses the session and the load ends with status OTHER.
      if (MemberRule.isMemberDisabled(mem)) {
        SecurityUtils.logout(db, this.req, this.res);
        this.memberid = null;
        this.status = Status.OTHER;
        return false;
      }
      this.userDetails = userManager.get(db, this.memberid, archived);
    }

    this.req.setAttribute("ps-memberid", this.memberid);
    // The username comes from the session and can be null for anonymous users.
    this.req.setAttribute("ps-username", session.getAttribute("ps-username"));
    return true;
  }

  private boolean isNotUsersPersonalGroup(final Database db, final String group) throws QueryFailedException {
    boolean result = false;
    if (GroupRule.isPersonalGroup(group)) {
      result = true;
      try {
        // The second dash-separated part is read as the owner's member id. For example, "x-42" is
        // owned by member 42. A part that is not a number keeps the group as not the user's.
        String[] gnames = Strings.split(group, '-');
        Long personalid = Long.valueOf(gnames[1]);
        Member mem = null;
        if (this.memberid != null) {
          mem = DatabaseQuery.getMemberById(db, this.memberid);
        }
        // Anonymous users are always treated as not owning the group.
        if (mem != null && mem.getId().equals(personalid)) {
          result = false;
        }
      } catch (NumberFormatException nfe) {
        // Not a member ID, keep the group as not the user's
      }
    }
    return result;
  }

  /**
   * Set permissions for an Adminstrator.
   *
   */
  private void setAdminPermissions() {
    String adminEnable = GlobalSettings.getString("adminEnable", "");
    this.adminDatabase = adminEnable.contains("admin-database");
    this.adminSystem = true;
    this.createProject = true;
    this.develop = true;
    this.manageAccount = true;
    this.deleteMember = adminEnable.contains(DELETE_MEMBERS);
    this.manageOAuth = true;
    this.manageWebhook = true;
    this.editAllURLs = true;
    this.viewGroup = true;
    this.editGroup = true;
    this.archiveGroup = true;
    this.configProject = true;
    this.viewMembers = true;
    this.viewURI = true;
    this.editURI = true;
    this.archiveURI = true;
    this.deleteURI = adminEnable.contains(DELETE_DOCUMENTS);
    this.addURLs = true;
    this.addXLinks = true;
    this.addEditXLinks = true;
    this.addWorkflowXLinks = true;
    this.setGroups = true;
    this.editXLinks = true;
    this.archiveXLinks = true;
    this.deleteXLinks = adminEnable.contains(DELETE_COMMENTS);
    this.editAllXLinks = true;
    this.approveAllXLinks = true;
    this.assignAllXLinks = true;
    this.archiveAllXLinks = true;
    this.deleteAllXLinks = adminEnable.contains(DELETE_COMMENTS);
    // Deleting a group needs both deleting documents and deleting all comments enabled.
    this.deleteGroup = this.deleteURI && this.deleteAllXLinks;
  }

  /**
   * Reset the permissions which need to be recalculated
   */
  public void reset() {
    // Reset the status
    this.status = Status.UNDEFINED;
    // Only the resource and the status are cleared. memberid, userDetails, scopes, guriId and
    // isFolder are kept.
    this.statusMessage = null;

    // Reset the resource being accessed
    this.uriString = null;
    this.uriId = null;
    this.xLinkId = null;
    this.xLinkGroupNames = null;
    this.groupName = null;
    this.externalUserEmail = null;
    this.externalUserFullName = null;
    this.externalUserId = null;

    this.addGroups = new ArrayList<>();
    this.displayGroups = new ArrayList<>();

    // Reset permissions
    resetPermissions();
  }

  /**
   * Reset the permissions to false
   */
  public void resetPermissions() {

    this.adminDatabase = false;
    this.adminSystem = false;
    this.createProject = false;
    this.develop = false;
    this.manageAccount = false;
    this.deleteMember = false;
    this.manageOAuth = false;
    this.manageWebhook = false;
    this.editAllURLs = false;
    this.viewGroup = false;
    this.editGroup = false;
    this.configProject = false;
    this.archiveGroup = false;
    this.deleteGroup = false;
    this.viewMembers = false;
    this.viewURI = false;
    this.editURI = false;
    this.archiveURI = false;
    this.deleteURI = false;
    this.addURLs = false;
    this.addXLinks = false;
    this.addEditXLinks = false;
    this.addWorkflowXLinks = false;
    this.setGroups = false;
    this.editXLinks = false;
    this.archiveXLinks = false;
    this.deleteXLinks = false;
    this.editAllXLinks = false;
    this.approveAllXLinks = false;
    this.archiveAllXLinks = false;
    this.assignAllXLinks = false;
    this.deleteAllXLinks = false;
  }

  /**
   * @return the auth
   */
  public boolean getAuthenticate() {
    return this.authenticate;
  }

  /**
   * @param auth the auth to set
   */
  public void setAuthenticate(final boolean auth) {
    this.authenticate = auth;
  }

  /**
   * Access to the requested HTTP request
   *
   * @return the request (null if unknown)
   */
  public @Nullable HttpServletRequest getRequest() {
    return this.req;
  }

  /**
   * @return the uri
   */
  public @Nullable Long getUriId() {
    return this.uriId;
  }

   /**
   * @return the guri
   */
  public @Nullable Long getGroupUriId() {
    return this.guriId;
  }

  /**
   * @return the uriString
   */
  public @Nullable String getUriString() {
    return this.uriString;
  }

  /**
   * @return the isFolder
   */
  public @Nullable Boolean getIsFolder() {
    return this.isFolder;
  }

  /**
   * @return the xLinkId
   */
  public @Nullable Long getXLinkId() {
    return this.xLinkId;
  }

  /**
   * @return the groupName
   */
  public @Nullable String getGroupName() {
    return this.groupName;
  }

  /**
   * @param uri the uri to set
   */
  public void setUriId(final @Nullable Long uri) {
    this.uriId = uri;
  }

  /**
   * @param guri the group uri to set
   */
  public void setGroupUriId(final @Nullable Long guri) {
    this.guriId = guri;
  }

  /**
   * @param uriString the uriString to set
   */
  public void setUriString(final @Nullable String uriString) {
    this.uriString = uriString;
  }

  /**
   * @param isFolder the isFolder to set
   */
  public void setIsFolder(final @Nullable Boolean isFolder) {
    this.isFolder = isFolder;
  }

  /**
   * @param xlinkId the xlinkId to set
   */
  public void setXLinkId(final @Nullable Long xlinkId) {
    this.xLinkId = xlinkId;
  }

  /**
   * @param groupName the groupName to set
   */
  public void setGroupName(final @Nullable String groupName) {
    this.groupName = groupName;
  }

  /**
   * @param req the request to set
   */
  public void setRequest(final HttpServletRequest req) {
    this.req = req;
  }

  /**
   * @param res the response to set
   */
  public void setResponse(final HttpServletResponse res) {
    this.res = res;
  }

  /**
   * @return the xLinkGroupNames
   */
  public @Nullable Set<String> getXLinkGroupNames() {
    return this.xLinkGroupNames;
  }

  /**
   * @param xLinkGroupNames the xLinkGroupNames to set
   */
  public void setXLinkGroupNames(final @Nullable Set<String> xLinkGroupNames) {
    this.xLinkGroupNames = xLinkGroupNames;
  }
}

/*
 * Central entry point for permission checks. Each check overload fills a Permissions object from
 * the caller's identity or request, asks the PermissionCheck to load permissions, then asks it to
 * decide access and records the outcome on the check. Request-based calls add the allowed-site and
 * server-name restrictions, and the response-writing overload turns a denial into a 401 or 403
 * error. The getAccessPermission methods classify checks afterwards by reading the access and
 * authenticated flags the checks leave behind.
 */
package com.obvavik.base.permission;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.AdminRule;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the permissions.
 *
 */
public final class PermissionManager {

  /**
   * Default SLF4J logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {
    // hidden constructor
  }

  /**
   * Returns the highest level of permission from the list of checks.
   *
   * @param checks The list of checks
   *
   * @return The type of permission applied
   */
  public static AccessEvent.Permission getAccessPermission(Collection<PermissionCheck> checks) {
    // Default access is the lowest level of access
    AccessEvent.Permission permission = AccessEvent.Permission.PUBLIC;
    // For each check
    for (PermissionCheck check : checks) {
      // A smaller value counts as more privileged, following the enum's declaration order. For
      // example, checks classed MEMBER and ADMINISTRATOR give ADMINISTRATOR, and an empty
      // collection gives PUBLIC.
      AccessEvent.Permission p = getAccessPermission(check);
      // Does it represent greater privileges?
      if (p.compareTo(permission) < 0) {
        permission = p;
      }
    }
    return permission;
  }

  /**
   * Returns the type of permission a check represents.
   *
   * @param check The check to test.
   *
   * @return The type of permission
   */
  public static AccessEvent.Permission getAccessPermission(PermissionCheck check) {
    // The order of tests matters: admin-type checks are tested first, then project configuration,
    // then group edits. A class that matches an earlier branch never reaches the later ones.
    if (check instanceof AdminDatabaseCheck ||
        check instanceof AdminSystemCheck ||
        check instanceof DevelopCheck ||
        check instanceof ManageAccountCheck ||
        check instanceof ManageOAuthCheck ||
        check instanceof ManageWebhookCheck ||
        check instanceof CreateProjectCheck ||
        check instanceof DeleteGroupCheck
    ) {
      return AccessEvent.Permission.ADMINISTRATOR;
    }

    if (check instanceof ConfigureProjectCheck) {
      return AccessEvent.Permission.PROJECT_MANAGER;
    }

    if (check instanceof EditGroupCheck ||
        check instanceof ArchiveGroupCheck
    ) {
      // Editing or archiving a group counts as project management when the group is a project and
      // as group management otherwise; a null group falls to GROUP_MANAGER.
      if (check.grp != null && GroupRule.isProject(check.grp))
      {
        return AccessEvent.Permission.PROJECT_MANAGER;
      } else
      {
        return AccessEvent.Permission.GROUP_MANAGER;
      }
    }

    // A member view that wraps another check takes that check's level; without one it drops
    // through to the public and member tests below.
    if (check instanceof ViewMemberCheck mcheck) {
      if (mcheck.check != null) {
        return getAccessPermission(mcheck.check);
      }
    }

    // PUBLIC applies only when access was granted without authentication, so call this after the
    // check has run; every other case is MEMBER.
    if (!check.authenticated && check.access) {
      return AccessEvent.Permission.PUBLIC;
    }

    return AccessEvent.Permission.MEMBER;
  }

  public static boolean check(Long memberid, UserDetails userdetails, Database db, Permissions perm,
      PermissionCheck check) {
    boolean access = false;
    // No request is attached here, so unlike the request overload this skips the allowed-site and
    // server-name restrictions.
    perm.setMemberId(memberid);
    perm.setUserDetails(userdetails);

    try {
        perm.setAuthenticate(false);
        // Permissions must be loaded before hasAccess, which reads them; a non-SUCCESS status
        // denies access without consulting the check.
        check.getPermissions(db, perm);

        if (perm.getStatus() != Permissions.Status.SUCCESS) {
          return false;
        }

        access = check.hasAccess(db, perm);
        // Stored on the check so that getAccessPermission can later tell whether access was
        // granted.
        check.access = access;

    } catch (PermissionException ex) {
      // A PermissionException is logged and treated as a denial, because access is still false at
      // this point.
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  public static boolean check(HttpServletRequest req, Database db, Permissions perm,
      PermissionCheck check) {
    boolean access = false;

    perm.setRequest(req);

    try {
      // Check for a (valid) existing session
      perm.setAuthenticate(false);

      check.getPermissions(db, perm);

      // Did we have any errors?
      if (perm.getStatus() != Permissions.Status.SUCCESS) {
        return false;
      }

      access = check.hasAccess(db, perm);
      check.access = access;

      // Only checks that set checkAllowed consult the site-address rule, and only once access is
      // already granted.
      if (access && check.checkAllowed)
      {
        access = checkAllowed();
      }

      // A null request skips the server-name restriction.
      if (access && req != null)
      {
        access = checkRestrictions(req.getServerName());
      }

    } catch (PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db,
      Permissions perm, PermissionCheck check, boolean output) {

    // With output false the caller gets only the boolean and must write any error response itself.
    if (output) {
      return check(req, res, db, perm, check);
    } else {
      perm.setResponse(res);
      return check(req, db, perm, check);
    }

  }

  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db,
      Permissions perm, PermissionCheck check) {
    perm.setResponse(res);

    // Logged-in users are refused with 403 and a security log entry; anonymous users get 401
    // without a log entry.
    if (!check(req, db, perm, check)) {
      if (perm.isLoggedIn()) {
        SecurityLog.warn(SecurityLog.EventType.FORBIDDEN_ACCESS, "Attempted access to forbidden resource");
        WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN,
            FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
      } else {
        WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED,
            FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");
      }
      return false;
    }
    return true;
  }

  public static boolean checkAllowed() {
    // Passes the configured site address to AdminRule, or an empty string when the setting is
    // unset.
    return AdminRule.checkAllowed(GlobalSettings.getString("webS" + "ite" + "Ad" + "dress", ""));
  }

  private static boolean checkRestrictions(String serverName) {
    String key = "pro" + "duct" + "K" + "ey";
    String value = GlobalSettings.getString(key, "");
    String localName = String.join("", "lo", "ca", "lh", "o", "s", "t");
    // Denies access when the setting read above holds the compared value and the server is neither
    // the local name nor a subdomain of it. A server name ending in a dot followed by that name
    // still passes.
    if (value.equals(String.join("","de","v"))
      && !serverName.equals(localName)
      && !serverName.endsWith("." + localName)  )
    {
      System.out.println(key + ": " + serverName);
      return false;
    }

    return true;
  }

}

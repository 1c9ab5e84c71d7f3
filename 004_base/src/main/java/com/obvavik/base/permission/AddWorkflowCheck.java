package com.obvavik.base.permission;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * Checks whether the member can add links with a user specified set of workflow statuses.
 * <p>
 *   The current implementation doesn't check that the group can have a workflow defined.
 * </p>
 */
public final class AddWorkflowCheck extends PermissionCheck {

  /**
   * List of statuses user want to add links with.
   */
  private final List<String> statuses = new ArrayList<>();

  /**
   * Set of permissions to add links with a user specified set of statuses
   *
   * @param group The group
   * @param uri   The uri
   */
  public AddWorkflowCheck(@Nullable Group group, @Nullable URI uri) {
    super.grp = group;
    super.uri = uri;
  }

  /**
   * Set of permissions to add links with a user specified set of statuses
   *
   * @param group   The group
   * @param uri     The uri
   * @param statuses List of statuses
   */
  public AddWorkflowCheck(Group group, URI uri, @Nullable List<String> statuses) {
    super.grp = group;
    super.uri = uri;
    // The list is copied in, so later changes to the caller's list do not affect the check; a null
    // list leaves it empty.
    if (statuses !=null) this.statuses.addAll(statuses);
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (!perm.getAddWorkflowXLinks()) return false;
    // With no requested statuses, having the add-workflow permission is enough.
    if (this.statuses.isEmpty()) return true;
    Properties groupProperties;
    try {
      groupProperties = GroupProperties.get(db, super.grp);
    } catch (QueryFailedException | IOException e) {
      // If the group properties cannot be read, the check denies access instead of failing.
      return false;
    }
    String propertyName = getPropertyName(perm);
    String propertyValue = groupProperties.getProperty(propertyName, "");
    // A missing property gives "", which splits to a single empty entry, so any non-empty
    // requested status is rejected.
    List<String> allowedStatuses = List.of(propertyValue.split(","));
    for (String s : this.statuses) {
      if(!allowedStatuses.contains(s)) return false;
    }
    return true;
  }

  /**
   * The most privileged permission the member holds decides which group property lists their
   * allowed statuses.
   */
  private String getPropertyName(Permissions perm){
    if (perm.getApproveAllXLinks()) return "documentStatusApprover";
    if (perm.getEditAllXLinks()) return "documentStatusManager";
    if (perm.getSetGroups()) return "documentStatusContributor";
    return "documentStatusReviewer";
  }
}

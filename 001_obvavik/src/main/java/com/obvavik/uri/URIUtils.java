package com.obvavik.uri;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;

import org.jspecify.annotations.Nullable;

/**
 * Checks of the values given for URIs and their workflows.
 */
public final class URIUtils {

  /** The longest status or priority that a workflow can store. */
  private static final int MAX_LENGTH = 255;

  private URIUtils() {
  }

  /**
   * Checks a workflow status: absent, empty (no workflow) or a label of at most 255 characters,
   * without commas (statuses are listed with commas in the group properties) or control
   * characters. The statuses allowed to a member are checked by the permission check.
   *
   * @param res    the response, given a 400 error if the status is invalid
   * @param status the status, <code>null</code> if not given
   * @return whether the status is valid
   */
  public static boolean checkStatus(GeneratorResponse res, @Nullable String status) {
    return check(res, "status", status);
  }

  /**
   * Checks a workflow priority, in the same way as a status.
   *
   * @param res      the response, given a 400 error if the priority is invalid
   * @param priority the priority, <code>null</code> if not given
   * @return whether the priority is valid
   */
  public static boolean checkPriority(GeneratorResponse res, @Nullable String priority) {
    return check(res, "priority", priority);
  }

  private static boolean check(GeneratorResponse res, String name, @Nullable String value) {
    // A missing or empty value means no workflow and is always accepted.
    if (value == null || value.isEmpty()) return true;
    // The limit counts UTF-16 chars; a value made only of whitespace, or one with a comma, tab or
    // newline, is rejected.
    boolean valid = value.length() <= MAX_LENGTH && !value.isBlank() && value.indexOf(',') < 0
        && value.chars().noneMatch(Character::isISOControl);
    // The error message echoes the rejected value.
    if (!valid) res.setError(GeneratorStatus.BAD_REQUEST, "Invalid workflow " + name + ": " + value);
    return valid;
  }

}

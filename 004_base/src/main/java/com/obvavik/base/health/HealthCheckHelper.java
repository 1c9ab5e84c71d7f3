package com.obvavik.base.health;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This registry runs health check actions in dependency order and records one result per action
 * id.
 */
public final class HealthCheckHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckHelper.class);
  private final Map<String, HealthCheckAction> actions = new HashMap<>();

  /**
   * A second action with the same id replaces the earlier one.
   */
  public void register(HealthCheckAction action) {
    this.actions.put(action.id(), action);
  }

  /**
   * Executes all the registered actions.
   *
   * @param level level of the health check being performed
   * @return The health status to print to the output.
   */
  public List<HealthCheck> execute(HealthLevel level) {
    Map<String, HealthCheck> results = new HashMap<>();
    for (HealthCheckAction action : this.actions.values()) {
      executeAction(action, level, results);
    }
    // Results come from a HashMap, so the order of the list is not defined. An action whose
    // dependency failed has no entry at all, rather than a SKIP entry.
    return results.values().stream().toList();
  }

  /**
   * Executes the registered action with the specified identifier and its dependencies.
   *
   * @param id     identifier of health check to perform
   * @param level  level of the health check being performed
   * @return The health status to print to the output.
   */
  public List<HealthCheck> execute(String id, HealthLevel level) {
    // If the id is unknown, the result is an empty list. Otherwise the list also holds the results
    // of the dependencies that ran.
    Map<String, HealthCheck> results = new HashMap<>();
    HealthCheckAction action = this.actions.get(id);
    if (action != null) {
      executeAction(action, level, results);
    }
    return results.values().stream().toList();
  }

  /**
   * Each action id is run at most once per results map. On a dependency cycle, the action still in
   * progress has no result yet, so its dependent is blocked and the actions in the cycle get no
   * result.
   */
  private void executeAction(HealthCheckAction action, HealthLevel level, Map<String, HealthCheck> results) {
    executeAction(action, level, results, new HashSet<>());
  }

  private void executeAction(HealthCheckAction action, HealthLevel level, Map<String, HealthCheck> results,
      Set<String> inProgress) {
    // Skip actions that have already been executed
    String actionId = action.id();
    if (results.containsKey(actionId)) return;
    if (!inProgress.add(actionId)) return;
    // Check dependencies
    boolean dependencyFailed = false;
    for (String dependencyId : action.dependencies()) {
      HealthCheck check = results.get(dependencyId);
      // The dependency has already run. Only its outcome matters, so the loop keeps going and
      // every dependency still gets executed.
      if (check != null) {
        if (!check.isSuccessful()) {
          dependencyFailed = true;
        }
      } else {
        HealthCheckAction dependency = this.actions.get(dependencyId);
        if (dependency != null) {
          executeAction(dependency, level, results, inProgress);
          check = results.get(dependencyId);
          // A null result here means the dependency itself was not run because one of its own
          // dependencies failed or it is part of a cycle, which blocks this action as a failure does.
          if (check == null || !check.isSuccessful()) {
            dependencyFailed = true;
          }
        } else {
          // A missing dependency only logs a warning and does not block this action.
          LOGGER.warn("Dependency '{}' not found for check '{}'", dependencyId, actionId);
        }
      }
    }
    // If a dependency failed,
    // then this action should be skipped
    if (dependencyFailed) {
      // No result is recorded for this action, which also blocks its own dependents.
      return;
    }
    // Execute
    LOGGER.info("Executing check '{}'", actionId);
    results.put(actionId, action.execute(level));
  }

}

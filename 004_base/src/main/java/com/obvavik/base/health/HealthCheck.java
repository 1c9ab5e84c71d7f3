package com.obvavik.base.health;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

/**
 * Health check result.
 *
 * @param id      identifier of health check
 * @param group   group of checks
 * @param target  human-readable information about the identifier of what is being checked (e.g. a path, URL, etc.)
 * @param level   level of check
 * @param status  status
 * @param message message indicating the status
 *
 */
public record HealthCheck(String id,
                          String group,
                          String target,
                          HealthLevel level,
                          HealthStatus status,
                          String message) implements UniversallyPrintable {

  /**
   * @return {@code true} if the status of this health check is associated with a successful outcome (PASS or WARN)
   */
  public boolean isSuccessful() {
    // SKIP and UNKNOWN both count as unsuccessful, so dependents of a skipped or unknown check are
    // not run.
    return this.status == HealthStatus.PASS || this.status == HealthStatus.WARN;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("check");
    out.field("id", this.id);
    out.field("group", this.group);
    out.field("target", this.target);
    // Enum names are lower-cased, so PASS is printed as "pass" and DEEP as "deep".
    out.field("level", this.level.name().toLowerCase());
    out.field("status", this.status.name().toLowerCase());
    // This is derived from the status rather than stored, so it always agrees with the status
    // field.
    out.field("successful", isSuccessful());
    out.field("message", this.message);
    out.endObject();
  }

}

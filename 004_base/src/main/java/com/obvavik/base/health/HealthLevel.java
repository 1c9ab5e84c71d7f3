package com.obvavik.base.health;

/**
 * Enumeration indicating the level of checks to include or exclude.
 *
 */
public enum HealthLevel {
  /**
   * Explicitly includes only the most basic checks. These are essential, very fast,
   * and have no meaningful impact on system performance or resources.
   */
  BASIC,
  /**
   * Excludes checks that would have high cost. This runs the essential checks listed in <tt>BASIC</tt>
   * and those checks that have low cost.
   */
  STANDARD,
  /**
   * Indicates to perform all checks including potentially slow ones (with high cost).
   */
  DEEP
}

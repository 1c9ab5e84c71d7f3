/*
 * Checked exception that carries a job ID, a status and a message, any of which may be null.
 */
package com.obvavik.publisher.exceptions;

import org.jspecify.annotations.Nullable;

public final class AlreadyRunningException extends Exception {

  private static final long serialVersionUID = -7725579922975309842L;

  private final @Nullable String id;

  private final @Nullable String status;

  private final @Nullable String message;

  public AlreadyRunningException(@Nullable String jobId, @Nullable String status, @Nullable String message) {
    this.id = jobId;
    this.status = status;
    this.message = message;
  }

  public @Nullable String getStatus() {
    return this.status;
  }

  /**
   * Returns the stored message rather than the one held by Exception, which the constructor never
   * sets, so the result may be null.
   */
  @Override
  public @Nullable String getMessage() {
    return this.message;
  }

  public @Nullable String getJobID() {
    return this.id;
  }

}

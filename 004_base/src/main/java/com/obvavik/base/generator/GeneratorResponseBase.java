/*
 * Holds the outcome a generator records on its response: a status that starts as OK, an optional
 * error ID with its message, and an eTag. The three setError overloads all lead into the
 * three-argument form, which sets status and error together. When no message is given, that form
 * falls back to the error's own text. Subclasses supply the writers.
 */
package com.obvavik.base.generator;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A generator response base implementation.
 *
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  /**
   * The etag for this request if any.
   */
  private @Nullable String etag = null;

  /**
   * The optional error ID.
   */
  private @Nullable ErrorID error = null;

  /**
   * The status of the response.
   */
  private GeneratorStatus status = GeneratorStatus.OK;

  /**
   * The message associated to the status.
   */
  private @Nullable String message;

  /**
   * Constructor.
   */
  protected GeneratorResponseBase() { }

  @Override
  public final @Nullable String getETag() {
    return this.etag;
  }

  @Override
  public final void setETag(String etag) {
    this.etag = etag;
  }

  @Override
  public final GeneratorStatus getStatus() {
    return this.status;
  }

  @Override
  public final @Nullable String getMessage() {
    return this.message;
  }

  @Override
  public final @Nullable ErrorID getErrorID() {
    return this.error;
  }

  @Override
  public final void setStatus(GeneratorStatus status) {
    // Rejects null with a NullPointerException, so getStatus never returns null.
    this.status = Objects.requireNonNull(status, "Status must be specified");
  }

  @Override
  public final void setError(GeneratorStatus status, String message) {
    setError(status, FrameworkErrorID.UNSPECIFIED, message);
  }

  @Override
  public final void setError(GeneratorStatus status, ErrorID error) {
    setError(status, error, null);
  }

  @Override
  public final void setError(GeneratorStatus status, ErrorID error, @Nullable String message) {
    this.status = Objects.requireNonNull(status, "Status must be specified");
    this.error  = Objects.requireNonNull(error, "Error must be specified");
    // When no message is given, the error's default text is used, so getMessage still describes
    // the error.
    if (message == null) {
      this.message = error.message();
    } else {
      this.message = message;
    }
  }

}

package com.obvavik.publisher.exceptions;

import org.apache.tools.ant.BuildException;

/**
 * Thrown when a publish build is stopped because its job was cancelled.
 *
 * <p>A {@link BuildException}, so that Ant passes it through its tasks unwrapped.
 */
public final class BuildCancelledException extends BuildException {

  /**
   * BuildException is serializable; a fixed ID keeps the serialized form stable.
   */
  private static final long serialVersionUID = 4310427718913470952L;

  /** Creates a new exception for a cancelled build. */
  public BuildCancelledException() {
    super("Build cancelled");
  }

}

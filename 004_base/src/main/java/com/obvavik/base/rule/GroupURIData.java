package com.obvavik.base.rule;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * A light copy of a group folder (GroupURI) that can be kept in the HTTP session.
 */
public final class GroupURIData implements Serializable {

  /**
   * Instances live in the HTTP session and may be serialized. The fixed id keeps stored sessions
   * readable while field changes stay compatible.
   */
  private static final long serialVersionUID = 1L;

  private @Nullable String scheme;
  private @Nullable String hostName;
  private @Nullable Integer port;
  /**
   * getCachedAccess compares this path in lower case.
   */
  private @Nullable String path;

  public @Nullable String getScheme() {
    return this.scheme;
  }

  public void setScheme(@Nullable String scheme) {
    this.scheme = scheme;
  }

  public @Nullable String getHostName() {
    return this.hostName;
  }

  public void setHostName(@Nullable String hostName) {
    this.hostName = hostName;
  }

  /** @return the port, or null for the default port of the scheme */
  public @Nullable Integer getPort() {
    return this.port;
  }

  public void setPort(@Nullable Integer port) {
    this.port = port;
  }

  /** @return the folder path, which may end with "/*" */
  public @Nullable String getPath() {
    return this.path;
  }

  public void setPath(@Nullable String path) {
    this.path = path;
  }
}

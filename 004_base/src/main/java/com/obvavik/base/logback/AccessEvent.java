package com.obvavik.base.logback;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * An access to a service, logged by the {@link AccessLogger}.
 */
public final class AccessEvent {

  /**
   * The level of permission needed for an access. The order matters: a lower ordinal means more
   * privilege.
   */
  public enum Permission { ADMINISTRATOR, PROJECT_MANAGER, GROUP_MANAGER, MEMBER, PUBLIC }

  private final String method;

  private final String path;

  private final String remoteIP;

  private final @Nullable String username;

  private @Nullable String component = null;

  private @Nullable Long groupId = null;

  private @Nullable String groupName = null;

  private @Nullable Long uriId = null;

  private @Nullable String uriPath = null;

  /**
   * -1 means the time was never set; a status of 0 likewise means no status was set.
   */
  private long time = -1;

  private int status = 0;

  private Permission permission = Permission.PUBLIC;

  private AccessEvent(String method, String path, String remoteIP, @Nullable String username) {
    this.method = method;
    this.path = path;
    this.remoteIP = remoteIP;
    this.username = username;
  }

  /**
   * Creates an access event for a request.
   *
   * @param req      the HTTP request
   * @param username the user making the request, if known
   *
   * @return the new event
   */
  public static AccessEvent newInstance(HttpServletRequest req, @Nullable String username) {
    // The path is cleaned by RuleUtils before it is kept in the log.
    String path = RuleUtils.removePasswordJsessionid(req.getRequestURI());
    return new AccessEvent(req.getMethod(), path, SecurityUtils.getRemoteIP(req), username);
  }

  /**
   * @param kind the kind of component, for example "service"
   * @param id   the ID of the component
   */
  public void setComponent(String kind, String id) {
    this.component = kind + "=" + id;
  }

  /**
   * @param id   the ID of the group accessed
   * @param name the name of the group accessed
   */
  public void setGroup(@Nullable Long id, @Nullable String name) {
    this.groupId = id;
    this.groupName = name;
  }

  /**
   * @param uri the document accessed
   */
  public void setDocDetails(@Nullable URI uri) {
    this.uriId = uri == null ? null : uri.getId();
    this.uriPath = uri == null ? null : uri.getPath();
  }

  /**
   * @param elapsed the time taken in milliseconds
   */
  public void setTime(long elapsed) {
    this.time = elapsed;
  }

  /**
   * @param status the HTTP status of the response
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * @param permission the level of permission needed
   */
  public void setPermission(Permission permission) {
    this.permission = permission;
  }

  /**
   * @return the access as one log line
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    // The line starts with the status, method, path and time, for example "200 GET /home 35ms".
    s.append(this.status).append(' ').append(this.method).append(' ').append(this.path);
    s.append(' ').append(this.time).append("ms ip=").append(this.remoteIP);
    s.append(" user=").append(this.username != null ? this.username : "-");
    if (this.component != null) s.append(' ').append(this.component);
    // A missing part of the group prints as "null", for example " group=null#42".
    if (this.groupId != null || this.groupName != null) s.append(" group=").append(this.groupName).append('#').append(this.groupId);
    // The URI is shown only when it has an ID.
    if (this.uriId != null) s.append(" uri=").append(this.uriId).append(':').append(this.uriPath);
    s.append(" permission=").append(this.permission);
    return s.toString();
  }

}

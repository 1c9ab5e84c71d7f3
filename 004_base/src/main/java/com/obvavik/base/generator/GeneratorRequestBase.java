package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base generator request implementation.
 *
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /**
   * Map containing parameters and their values.
   */
  private final Map<String, String> parameters = new HashMap<>();

  /**
   * Use set this to have valid ETag.
   */
  private @Nullable String etag = null;

  /**
   * The database to use for querying.
   */
  protected @Nullable Database db = null;

  /**
   * The transaction to use for this request if applicable.
   */
  private @Nullable Transaction tr = null;

  /**
   * The group associated with this request.
   */
  @Nullable Group group = null;

  /**
   * The member associated with this request.
   */
  private @Nullable Member member = null;

  /**
   * The URI associated with this request.
   */
  private @Nullable URI uri = null;

  /**
   * The Host name
   */
  private @Nullable String hostname = null;

  /**
   * Simple constructor for convenience.
   *
   */
  protected GeneratorRequestBase() {
  }

  // Accessors
  // ----------------------------------------------------------------------------------------------

  @Override
  public final @Nullable String getETag() {
    return this.etag;
  }

  @Override
  public final Database getDatabase() {
    // These asserts only run with assertions enabled; otherwise a null from an unset field is
    // returned despite the non-null return type.
    assert this.db != null;
    return this.db;
  }

  @Override
  public final Transaction getTransaction() {
    assert this.tr != null;
    return this.tr;
  }

  @Override
  public final @Nullable Group getGroup() {
    return this.group;
  }

  @Override
  public final String getHostName() {
    assert this.hostname != null;
    return this.hostname;
  }

  @Override
  public final @Nullable Member getMember() {
    return this.member;
  }

  /**
   * Not final, unlike the other accessors, so subclasses can supply the authenticated member.
   */
  @Override
  public @Nullable Member getAuthenticatedMember() {
    // the default implementation returns null
    return null;
  }

  @Override
  public final @Nullable URI getURI() {
    return this.uri;
  }

  // Parameters
  // ----------------------------------------------------------------------------------------------

  @Override
  public final @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public final long getParameter(String name, long def) {
    String v = this.parameters.get(name);
    // An empty value counts as absent, so "x=" yields the default, not a parse error.
    if (v == null || v.isEmpty()) return def;
    try {
      // Values that do not parse, such as "12a" or out of long range, also yield the default.
      return Long.parseLong(v);
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  @Override
  public final String getParameter(String name, String def) {
    // Simple case, return specified parameter if any
    String v = this.parameters.get(name);
    return v == null || v.isEmpty()? def : v;
  }

  /**
   * With def true, anything except "false" is true ("yes" gives true); with def false only "true"
   * is true ("yes" gives false).
   */
  @Override
  public final boolean getParameter(String name, boolean def) {
    String v = this.parameters.get(name);
    if (v == null || v.isEmpty()) return def;
    // Return true if value is defined and not equal to "false"
    if (def) return !"false".equals(v);
    // Return true only if value is defined and equal to "true"
    return "true".equals(v);
  }

  @Override
  public final @Nullable String getParameter(Parameter parameter) {
    return this.parameters.get(parameter.getName());
  }

  /**
   * Not final, unlike the other parameter accessors.
   */
  @Override
  public @Nullable String getNonEmptyParameter(Parameter parameter) {
    String v = this.parameters.get(parameter.getName());
    return v == null || v.isEmpty()? null : v;
  }

  @Override
  public final long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public final String getParameter(Parameter parameter, String def) {
   return getParameter(parameter.getName(), def);
  }

  @Override
  public final boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public final Map<String, String> getParameters() {
    // A read-only view, not a copy: later putParameters calls show through it.
    return Collections.unmodifiableMap(this.parameters);
  }

  // Others
  // ----------------------------------------------------------------------------------------------

  @Override
  public final Logger getLogger(@Nullable Object o) {
    // A null object logs under the Generator interface's logger.
    return LoggerFactory.getLogger(o == null? Generator.class : o.getClass());
  }

  // Mutators
  // ----------------------------------------------------------------------------------------------

  /**
   * Set the parameters from the specified map.
   *
   * @param p The corresponding parameters.
   */
  public final void putParameters(Map<String, String> p) {
    // Merges into existing parameters; keys present in both take the new value and nothing is
    // removed.
    this.parameters.putAll(p);
  }

  /**
   * Sets the Database to use for this request.
   *
   * @param db The database to use.
   */
  public final void setDatabase(Database db) {
    this.db = db;
  }

  /**
   * Sets the transaction to use for this request.
   *
   * @param tr The transaction to use.
   */
  public final void setTransaction(Transaction tr) {
    this.tr = tr;
  }

  /**
   * Use this method if you want only the XML content to be taken into account when
   * produced an ETag.
   *
   * <p>The value must be the same for a given URI and a given member.
   *
   * @param etag the ETag made out of the request.
   */
  public final void setEtag(String etag) {
    this.etag = etag;
  }

  /**
   * The host name to use in the absolute API URL for this request.
   *
   * @param hostname the host name
   */
  public final void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Set the URI.
   *
   * @param uri the new URI associated with this request
   */
  public final void setURI(@Nullable URI uri) {
    this.uri = uri;
  }

  /**
   * Set the member
   *
   * @param member the member
   */
  public final void setMember(@Nullable Member member) {
    this.member = member;
  }

  /**
   * Sets the group.
   *
   * @param group The group.
   */
  public final void setGroup(@Nullable Group group) {
    this.group = group;
  }

}

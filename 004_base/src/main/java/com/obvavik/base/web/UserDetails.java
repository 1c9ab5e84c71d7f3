/*
 * Holds, per user, a map from a flags group to that user's permitted flags string. It is cacheable
 * and serializable. Instances are produced only through the nested Builder, which collects entries
 * and then hands its map to the private constructor.
 */
package com.obvavik.base.web;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheElementBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A utility object to hold information about the user.
 */
public final class UserDetails extends CacheElementBase implements CacheElement, Serializable {

  /**
   * This class is serializable.
   */
  private static final long serialVersionUID = 20260318L;

  /**
   * Maps flags group to list of permitted flags for the user.
   */
  private final Map<String, String> flags;


  private UserDetails(Map<String, String> flags) {
    this.flags = flags;
  }

  /**
   * Returns null when the group has no entry.
   */
  public @Nullable String getFlags(String group) {
    return this.flags.get(group);
  }

  /**
   * Read-only view, so callers cannot alter the stored flags through it.
   */
  public Map<String, String> flags() {
    return Collections.unmodifiableMap(this.flags);
  }

  public static class Builder {

    private final Map<String, String> flags = new HashMap<>();

    public Builder() {}

    /**
     * Copies the entries of an existing instance so they can be extended without changing that
     * instance's map.
     */
    public Builder(UserDetails details) {
      this.flags.putAll(details.flags);
    }

    /**
     * Replaces any flags already set for the same group.
     */
    public void setFlags(String group, String flags) {
      this.flags.put(group, flags);
    }

    public boolean contains(String group) {
      return this.flags.containsKey(group);
    }

    public UserDetails build() {
      return new UserDetails(this.flags);
    }
  }



}

/*
 * Keeps per-group modification dates in a persistent cache keyed by group id, reading the comments
 * date from the database only when a group is not yet cached. Reads go through get, which fills
 * the cache from getFromDB on a miss; writes go through setCommentsModified, which rebuilds the
 * cached state with the new comments date while carrying over the URI and cross-reference dates of
 * any cached entry. Null groups and the groups named "admin" and "public" are skipped by both
 * paths.
 */
package com.obvavik.base.state;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupStateManager {

  private final static Logger LOGGER = LoggerFactory.getLogger(GroupStateManager.class);

  private final static GroupStateManager SINGLETON = new GroupStateManager();

  private final PersistentCache<Long, GroupState> cache;

  private GroupStateManager() {
    // Values are stored with the fixed-size binary GroupStateSerializer rather than Java
    // serialization.
    this.cache = PersistentCache.getInstance(CacheSpec.of("group-state", Long.class, GroupState.class, 10000L, 512L)
        .withValueSerializer(new GroupStateSerializer()) );
  }

  public static GroupStateManager singleton() {
    return SINGLETON;
  }

  /**
   * Calling this static method loads the class, which creates SINGLETON and opens its cache.
   */
  public static void init() {
    // nop
  }

  public @Nullable Date getCommentsModified(Database db, @Nullable Group group) throws QueryFailedException {
    // Only available for normal groups
    if (group == null || "admin".equals(group.getName()) || "public".equals(group.getName())) return null;
    // get never returns null, because a cache miss is filled from the database first.
    Date modified = get(db, group.getId()).getCommentsModified();
    LOGGER.debug("Returned group {}:{} comments modified date: {}", group.getId(), group.getName(), modified);
    return modified;
  }

  public void setCommentsModified(@Nullable Group group, Date modified) {
    // Only available for normal groups
    if (group == null || "admin".equals(group.getName()) || "public".equals(group.getName())) return;

    GroupState.Builder builder = new GroupState.Builder();
    builder.setCommentsModified(modified);

    // Only the cache is consulted here, never the database; on a miss the stored state carries the
    // comments date alone, with null URI and cross-reference dates.
    GroupState gs = getFromCache(group.getId());
    if (gs != null) {
      // An unchanged date returns without rewriting the cache entry.
      if (modified.equals(gs.getCommentsModified())) return;

      builder.setURIsModified(gs.getURIsModified());
      builder.setXRefsModified(gs.getXRefsModified());
    }

    this.cache.put(group.getId(), builder.build());
    LOGGER.debug("Setting group {}:{} comments modified date:  {}", group.getId(), group.getName(), modified);
  }

  private GroupState get(Database db, Long groupId) throws QueryFailedException {
    GroupState state = this.cache.get(groupId);
    if (state == null) {
      LOGGER.debug("Loading group {} state from DB", groupId);
      // The loaded state is cached even when its comments date is null, so the next read skips the
      // database.
      GroupState gs = getFromDB(db, groupId);
      this.cache.put(groupId, gs);
      return gs;
    }
    LOGGER.debug("Reading group {} state from cache", groupId);
    return state;
  }

  private @Nullable GroupState getFromCache(Long groupId) {
    GroupState state = this.cache.get(groupId);
    if (state == null) {
      return null;
    }
    LOGGER.debug("Reading group {} state from cache", groupId);
    return state;
  }

  /**
   * Only the comments date comes from the database; the URI and cross-reference dates are left
   * null.
   */
  private GroupState getFromDB(Database db, Long groupId) throws QueryFailedException{
    Date commentDate = DatabaseQuery.getCommentLastmodifiedDate(db, groupId);
    GroupState.Builder builder = new GroupState.Builder();
    builder.setCommentsModified(commentDate);
    return builder.build();
  }
}

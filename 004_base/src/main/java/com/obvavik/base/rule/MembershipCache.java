package com.obvavik.base.rule;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Objects;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches etag value for member.
 *
 * This allows the system to quickly check useful information for the member.
 *
 */
public final class MembershipCache {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MembershipCache.class);

  /**
   * Simple object to cache the need for refreshing cache when a member is checked
   *
   * @param cachedAt When the element was first cached
   * @param etag The corresponding etag for this id
   */
  public record MembershipEtag(long cachedAt, long etag) implements CacheElement {}

  /**
   * Persistent cache config
   */
  public static final CacheSpec<Long, MembershipEtag> CACHE_SPEC =
      CacheSpec.of("membership-etags", Long.class, MembershipEtag.class, 10_000L, 512L)
          .withTimeToIdle(Duration.ofDays(1))
          .withValueSerializer(new MembershipEtagSerializer());

  /**
   * The cache instance
   */
  private final PersistentCache<Long, MembershipEtag> cache = PersistentCache.getInstance(CACHE_SPEC);

  public MembershipCache() {
  }

  /**
   * Returns the etag value for the member specified
   * Note that this ensures the etag is populated in the cache, it can never return null!
   *
   * @param memberId The member id
   *
   * @return the corresponding etag
   */
  public Long getETag(Long memberId) {
    // A new etag is created on first access, so it changes after remove or removeAll and tells
    // callers the member's data must be refreshed.
    Objects.requireNonNull(memberId, "Member id cannot be null");
    // See if we can find out more for this member
    MembershipEtag etag = this.cache.get(memberId);
    // Nothing in the cache, so add it
    if (etag == null) {
      LOGGER.debug("Creating membership etag: {}", memberId);
      // nanoTime is used as an opaque changing value, not as a clock; only equality of etags is
      // meaningful.
      etag = new MembershipEtag(System.currentTimeMillis(), System.nanoTime());
      this.cache.put(memberId, etag);
    } else {
      LOGGER.debug("Reading membership etag from cache: {}", memberId);
    }
    return etag.etag;
  }

  /**
   * Removes entry for the member specified
   *
   * @param memberId The member id
   */
  public void remove(Long memberId) {
    LOGGER.debug("Removing membership etag from cache: {}", memberId);
    this.cache.remove(memberId);
  }

  /**
   * Clears entire cache
   */
  public void removeAll() {
    LOGGER.debug("Removing all membership etags from cache");
    this.cache.clear();
  }

  /**
   * Serializes the membership etag
   */
  public static class MembershipEtagSerializer implements Serializer<MembershipEtag> {

    /** The current supported version */
    private static final byte CURRENT_VERSION = 1;

    /** Buffer size: 1 byte for version + (2 longs * 8 bytes) = 17 bytes */
    private static final int BUFFER_SIZE = 1 + (2 * Long.BYTES);

    @Override
    public ByteBuffer serialize(MembershipEtag object) throws SerializerException {
      // The layout is version byte, cachedAt, then etag: 1 + 8 + 8 = 17 bytes.
      ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
      buffer.put(CURRENT_VERSION);
      buffer.putLong(object.cachedAt());
      buffer.putLong(object.etag);
      // Flip so the reader starts at position 0 and sees all 17 bytes.
      buffer.flip();
      return buffer;
    }

    @Override
    public MembershipEtag read(ByteBuffer binary) throws ClassNotFoundException, SerializerException {
      // Shorter data is rejected before any read, so getLong never underflows.
      if (binary.remaining() < BUFFER_SIZE)
        throw new SerializerException("Insufficient data: expected " + BUFFER_SIZE + " bytes, got " + binary.remaining());

      byte version = binary.get();
      // A change of layout must bump CURRENT_VERSION; older entries then fail to read rather than
      // being decoded wrongly.
      if (version != CURRENT_VERSION)
        throw new SerializerException("Unsupported version: " + version);

      long cachedAt = binary.getLong();
      long etag = binary.getLong();
      return new MembershipEtag(cachedAt, etag);
    }

    @Override
    public boolean equals(@Nullable MembershipEtag object, ByteBuffer binary) throws ClassNotFoundException, SerializerException {
      if (object == null) {
        return false;
      }
      // Reading advances the buffer's position.
      MembershipEtag deserialized = this.read(binary);
      return object.cachedAt() == deserialized.cachedAt() && object.etag == deserialized.etag();
    }
  }

}

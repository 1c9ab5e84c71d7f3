package com.obvavik.base.state;

import java.nio.ByteBuffer;
import java.util.Date;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;
import org.jspecify.annotations.Nullable;

/**
 * Binary serializer for GroupState caching.
 *
 * <p>Uses direct binary serialization instead of Java's default serialization.
 * The GroupState is serialized as:
 * <ul>
 *   <li>1 byte: version number</li>
 *   <li>8 bytes: cachedAt timestamp (long)</li>
 *   <li>8 bytes: commentsModified timestamp (long, -1 if null)</li>
 *   <li>8 bytes: urisModified timestamp (long, -1 if null)</li>
 *   <li>8 bytes: xrefsModified timestamp (long, -1 if null)</li>
 * </ul>
 * <p>Total fixed size: 33 bytes
 */
public final class GroupStateSerializer implements Serializer<GroupState> {

  /**
   * Version number for serialization format.
   * Increment this if the format changes.
   */
  private static final byte CURRENT_VERSION = 1;

  /**
   * Total buffer size needed for serialization.
   */
  private static final int BUFFER_SIZE = 1 + 8 + 8 + 8 + 8; // version + 4 timestamps

  @Override
  public ByteBuffer serialize(GroupState object) throws SerializerException {
    // 1 + 4 × 8 = 33 bytes, always the same size.
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    // Write version
    buffer.put(CURRENT_VERSION);

    // Write cachedAt
    buffer.putLong(object.cachedAt());

    // Write timestamps (-1 for null)
    buffer.putLong(encodeDate(object.getCommentsModified()));
    buffer.putLong(encodeDate(object.getURIsModified()));
    buffer.putLong(encodeDate(object.getXRefsModified()));

    // Flipping sets position 0 and limit 33, so the reader sees exactly the written bytes.
    buffer.flip();
    return buffer;
  }

  @Override
  public GroupState read(ByteBuffer binary) throws SerializerException {
    // This is only a lower bound. Bytes after the first 33 are left unread.
    if (binary.remaining() < BUFFER_SIZE) {
      throw new SerializerException("Insufficient data: expected " + BUFFER_SIZE +
        " bytes, got " + binary.remaining());
    }

    // Read and verify version
    byte version = binary.get();
    // A format change must increase CURRENT_VERSION, so that older entries fail here instead of
    // being misread.
    if (version != CURRENT_VERSION) {
      throw new SerializerException("Unsupported version: " + version);
    }

    // Read cachedAt
    long cachedAt = binary.getLong();

    // Read timestamps
    Date commentsModified = decodeDate(binary.getLong());
    Date urisModified = decodeDate(binary.getLong());
    Date xrefsModified = decodeDate(binary.getLong());

    return new GroupState(cachedAt, commentsModified, urisModified, xrefsModified);
  }

  @Override
  public boolean equals(@Nullable GroupState object, ByteBuffer binary) throws SerializerException {
    // A null object never matches. Otherwise the stored bytes are decoded and compared field by
    // field, cachedAt included.
    if (object == null) return false;
    GroupState deserialized = read(binary);
    return object.cachedAt() == deserialized.cachedAt() &&
           datesEqual(object.getCommentsModified(), deserialized.getCommentsModified()) &&
           datesEqual(object.getURIsModified(), deserialized.getURIsModified()) &&
           datesEqual(object.getXRefsModified(), deserialized.getXRefsModified());
  }

  private boolean datesEqual(@Nullable Date date1, @Nullable Date date2) {
    // Covers the same reference and the case where both are null.
    if (date1 == date2) return true;
    if (date1 == null || date2 == null) return false;
    return date1.getTime() == date2.getTime();
  }

  /**
   * Encode a date as a long timestamp.
   * Returns -1 for null dates.
   */
  private static long encodeDate(@Nullable Date date) {
    // -1 stands for null, so a Date exactly one millisecond before the epoch would read back as
    // null.
    return date != null ? date.getTime() : -1;
  }

  /**
   * Decode a long timestamp to a date.
   * Returns null for -1 timestamps.
   */
  private static @Nullable Date decodeDate(long time) {
    return time == -1 ? null : new Date(time);
  }
}

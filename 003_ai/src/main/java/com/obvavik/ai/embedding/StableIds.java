/*
 * Derives deterministic UUIDs from either a path and fragment or a pair of numeric ids with a
 * fragment, each with a sequence number from 0 to 255. The inputs are encoded into a length-framed
 * byte string, which is hashed with SHA-1 under a fixed namespace UUID to form a name-based
 * version 5 UUID, so the same inputs always yield the same UUID.
 */
package com.obvavik.ai.embedding;

import com.obvavik.common.UnforeseenException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

/**
 * Generates stable name-based (version 5) UUIDs.
 */
public final class StableIds {

  private StableIds() {}

  /**
   * Changing this value changes every UUID the class produces.
   */
  private static final UUID NAMESPACE = UUID.fromString("d7b6f9aa-0686-448b-9fb7-633bb7bdb3f3");

  /**
   * The sequence is limited to 0..255 because it is written as a single byte; without the check,
   * 256 and 0 would encode to the same byte.
   */
  public static UUID toUUID(String path, String fragment, int sequence) {
    Objects.requireNonNull(path);
    Objects.requireNonNull(fragment);
    if(sequence < 0 || sequence > 255) throw new IllegalArgumentException("s must be in [0..255]");
    byte[] nameBytes = canonicalNameBytes(path, fragment, sequence);
    return uuidV5(NAMESPACE, nameBytes);
  }

  /**
   * Uses its own encoding, in which the two longs are fixed 8-byte big-endian fields, so they need
   * no length prefix.
   */
  public static UUID toUUID(long group, long uri, String fragment, int sequence) {
    Objects.requireNonNull(fragment);
    if (sequence < 0 || sequence > 255) throw new IllegalArgumentException("s must be in [0..255]");
    byte[] nameBytes = canonicalNameBytes(group, uri, fragment, sequence);
    return uuidV5(NAMESPACE, nameBytes);
  }

  /**
   * For path "ab", fragment "x" and sequence 3 the bytes are 00 00 00 02, 'a', 'b', 03, 00 00 00
   * 01, 'x', twelve in all; the length prefixes keep ("ab","c") and ("a","bc") from producing the
   * same bytes.
   */
  private static byte[] canonicalNameBytes(String p, String f, int s) {
    // NUL-less, length-framed canonical encoding to avoid ambiguity:
    byte[] pUtf8 = p.getBytes(StandardCharsets.UTF_8);
    byte[] fUtf8 = f.getBytes(StandardCharsets.UTF_8);

    // Format:
    // [int32 BE: len(p)] [p]
    // [u8: s]
    // [int32 BE: len(f)] [f]
    ByteArrayOutputStream out = new ByteArrayOutputStream(4 + pUtf8.length + 1 + 4 + fUtf8.length);
    out.writeBytes(ByteBuffer.allocate(4).putInt(pUtf8.length).array());
    out.writeBytes(pUtf8);
    out.write((byte)(s & 0xFF));
    out.writeBytes(ByteBuffer.allocate(4).putInt(fUtf8.length).array());
    out.writeBytes(fUtf8);
    return out.toByteArray();
  }

  private static byte[] canonicalNameBytes(long g, long u, String f, int s) {
    // NUL-less, length-framed canonical encoding to avoid ambiguity:
    byte[] fUtf8 = f.getBytes(StandardCharsets.UTF_8);

    // Format:
    // [u64 BE: g] [u64 BE: u]
    // [u8: s]
    // [int32 BE: len(f)] [f]
    ByteArrayOutputStream out = new ByteArrayOutputStream(8 + 8 + 1 + 4 + fUtf8.length);
    out.writeBytes(ByteBuffer.allocate(8).putLong(g).array());
    out.writeBytes(ByteBuffer.allocate(8).putLong(u).array());
    out.write((byte)(s & 0xFF));
    out.writeBytes(ByteBuffer.allocate(4).putInt(fUtf8.length).array());
    out.writeBytes(fUtf8);
    return out.toByteArray();
  }

  /**
   * SHA-1 yields 20 bytes; the version and variant bits are overwritten in place, and only the
   * first 16 bytes become the UUID, read as two big-endian longs.
   */
  private static UUID uuidV5(UUID namespace, byte[] name) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(uuidToBytes(namespace));
      sha1.update(name);
      byte[] hash = sha1.digest();

      // Per RFC 4122 v5
      hash[6] = (byte) ((hash[6] & 0x0F) | 0x50); // version 5
      hash[8] = (byte) ((hash[8] & 0x3F) | 0x80); // variant 10xx

      // Build UUID from first 16 bytes
      ByteBuffer bb = ByteBuffer.wrap(hash, 0, 16);
      return new UUID(bb.getLong(), bb.getLong());
    } catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Writes the namespace big-endian, most significant half first, so it enters the hash in the
   * UUID's standard byte order.
   */
  private static byte[] uuidToBytes(UUID uuid) {
    ByteBuffer bb = ByteBuffer.allocate(16);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return bb.array();
  }

}

package com.obvavik.base.document;

import com.github.luben.zstd.Zstd;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;
import org.jspecify.annotations.Nullable;

/**
 * FORMAT (Version 1):
 * Byte: 0 - Version (1)
 * Byte: 1-8 - Cached At (long)
 * Byte: 9-16 - Last Modified (long, -1 for null)
 * Byte: 17 - Compression Flag (0 = Raw, 1 = Zstd)
 * Byte: 18-N - Payload
 */
public final class CachedDocumentSerializer implements Serializer<CachedDocument> {

  /** Schema version for format detection. */
  private static final byte CURRENT_VERSION = 1;

  /** Compression flag stored in the serialized payload. */
  private static final byte FLAG_COMPRESSED = 1;

  /** Minimum XML size before compression is attempted. */
  private static final int COMPRESSION_THRESHOLD = 4_096;

  /**
   * Sanity limit used to reject corrupt lengths.
   * 100 MiB is more than enough for a single PSML document
   * while still preventing accidental multi-gigabyte allocations.
   */
  private static final int MAX_DOCUMENT_SIZE = 100 * 1024 * 1024;

  /**
   * Default Zstd level.
   * Chosen for speed-heavy cache workloads over maximum compression ratio.
   */
  private static final int ZSTD_LEVEL = 1;

  private static final int RAW_HEADER_SIZE = 18;
  /**
   * Raw header plus a four-byte uncompressed length that precedes the Zstd payload.
   */
  private static final int COMPRESSED_HEADER_SIZE = 22;

  @Override
  public ByteBuffer serialize(final CachedDocument document) throws SerializerException {
    // Always persist tiny payloads raw; compression overhead is not worth it.
    if (document.xmlContent.length < COMPRESSION_THRESHOLD)
      return serializeRaw(document);

    try {
      // Pre-compute the compressed payload once so the final format decision
      // is based on concrete output size rather than a guess.
      final byte[] compressed = compress(document.xmlContent);
      // Example: 10,000 XML bytes are stored compressed only when the output is at most 8,750
      // bytes; otherwise the raw layout is written.
      if (!shouldStoreCompressed(document.xmlContent.length, compressed.length))
        return serializeRaw(document);

      return serializeCompressed(document, compressed);
    } catch (final Exception e) {
      // Failures from compress, including the too-large and Zstd error exceptions, surface as
      // SerializerException.
      throw new SerializerException("Failed to serialize CachedDocument", e);
    }
  }

  /**
   * Serializes a {@link CachedDocument} using the raw payload format.
   *
   * @param document The immutable cache entry to serialize.
   *
   * @return A newly allocated buffer containing the serialized payload positioned at zero for reading.
   */
  private static ByteBuffer serializeRaw(final CachedDocument document) {
    final ByteBuffer buffer = ByteBuffer.allocate(RAW_HEADER_SIZE + document.xmlContent.length);
    buffer.put(CURRENT_VERSION);
    buffer.putLong(document.cachedAt());
    buffer.putLong(encodeDate(document.lastModified));
    // Zero flag marks raw layout; read treats any value other than FLAG_COMPRESSED as raw.
    buffer.put((byte) 0);
    buffer.put(document.xmlContent);
    // Flip so position is zero and limit is the written length, ready for the cache to read.
    buffer.flip();
    return buffer;
  }

  /**
   * Serializes a {@link CachedDocument} using the Zstd-compressed payload format.
   *
   * @param document   The immutable cache entry to serialize.
   * @param compressed The precompressed XML payload.
   *
   * @return A newly allocated buffer containing the serialized payload positioned at zero for reading.
   */
  private ByteBuffer serializeCompressed(final CachedDocument document, final byte[] compressed) {
    final ByteBuffer buffer = ByteBuffer.allocate(COMPRESSED_HEADER_SIZE + compressed.length);
    buffer.put(CURRENT_VERSION);
    buffer.putLong(document.cachedAt());
    buffer.putLong(encodeDate(document.lastModified));
    buffer.put(FLAG_COMPRESSED);

    // Store the uncompressed length so the decoder can allocate the exact output buffer.
    buffer.putInt(document.xmlContent.length);
    buffer.put(compressed);
    buffer.flip();
    return buffer;
  }

  /**
   * Reads a {@link CachedDocument} from the serialized representation.
   *
   * @param binary A buffer containing the serialized {@link CachedDocument}.
   *
   * @return The deserialized {@link CachedDocument}.
   *
   * @throws SerializerException Propagated when deserialization fails.
   */
  @Override
  public CachedDocument read(final ByteBuffer binary)throws SerializerException {
    // An empty buffer is rejected before the size check so the message names the real cause.
    if (binary == null || !binary.hasRemaining())
      throw new SerializerException("Cannot read from empty buffer");

    // 18 is RAW_HEADER_SIZE, the smallest valid entry, which is a raw header with an empty
    // payload.
    if (binary.remaining() < 18)
      throw new SerializerException(
          "Insufficient data: expected at least 18 bytes, got " + binary.remaining());

    try {
      // Slice so we can safely validate/consume from offset zero without
      // mutating caller-visible buffer position or losing underlying mark.
      final ByteBuffer buffer = binary.slice();

      // Versions other than 1 are rejected rather than guessed at, so a layout change needs a new
      // version value.
      final byte version = buffer.get();
      if (version != CURRENT_VERSION)
        throw new SerializerException("Unsupported version: " + version);

      final long created = buffer.getLong();
      // A stored -1 decodes to null, so a real date of exactly -1 ms does not survive a round
      // trip.
      final Date modified = decodeDate(buffer.getLong());
      final boolean compressed = buffer.get() == FLAG_COMPRESSED;

      // Remaining bytes after the header are interpreted according to the
      // explicit compression flag written during serialization.
      final byte[] content = compressed ? this.readCompressed(buffer) : this.readRaw(buffer);
      return new CachedDocument(created, modified, content);

    } catch (final SerializerException e) {
      // Rethrown as is so specific validation messages are not wrapped in the generic failure.
      throw e;
    } catch (final Exception e) {
      throw new SerializerException("Failed to deserialize CachedDocument", e);
    }
  }

  /**
   * Reads the raw payload section.
   *
   * @param buffer A buffer positioned at the raw payload.
   *
   * @return The raw payload bytes.
   *
   * @throws SerializerException Propagated when validation fails.
   */
  private byte[] readRaw(final ByteBuffer buffer) throws SerializerException {
    // Raw format stores the payload verbatim after the shared header, so the
    // remaining buffer contents are exactly the document bytes.
    final int length = buffer.remaining();
    if (length > MAX_DOCUMENT_SIZE)
      throw new SerializerException("Raw payload exceeds maximum allowed size: " + length);
    // Allocates from remaining(), which equals the checked length.
    final byte[] raw = new byte[buffer.remaining()];
    buffer.get(raw);
    return raw;
  }

  /**
   * Reads the compressed payload section.
   *
   * @param buffer A buffer positioned at the compressed payload.
   *
   * @return The decompressed payload bytes.
   *
   * @throws SerializerException Propagated when validation or decompression fails.
   */
  private byte[] readCompressed(final ByteBuffer buffer) throws SerializerException {
    if (buffer.remaining() < Integer.BYTES)
      throw new SerializerException("Compressed payload header is truncated");

    // The compressed format stores the original length up front so the
    // decoder can validate it and allocate one exact-size destination buffer.
    final int originalLength = buffer.getInt();
    // A negative value here can only come from corrupt data, since serialization writes an array
    // length.
    if (originalLength < 0)
      throw new SerializerException("Negative original length: " + originalLength);

    // Reject unreasonable lengths before allocation. A corrupted length field should
    // fail fast instead of attempting a huge allocation and then failing decompression.
    if (originalLength > MAX_DOCUMENT_SIZE)
      throw new SerializerException("Original length exceeds maximum allowed size: " + originalLength);

    final byte[] compressedBytes = new byte[buffer.remaining()];
    buffer.get(compressedBytes);
    final byte[] restored = new byte[originalLength];
    long result = Zstd.decompressByteArray(restored, 0, restored.length, compressedBytes, 0, compressedBytes.length);
    if (Zstd.isError(result))
      throw new SerializerException("Zstd decompression failed: " + Zstd.getErrorName(result));
    // A shorter result means the stored length and the frame disagree, so the entry is rejected
    // rather than returned with trailing zeros.
    if (result != originalLength)
      throw new SerializerException("Unexpected decompressed length. Expected "+originalLength+" but got "+result);
    return restored;
  }

  /**
   * Determines whether a document is equal to its serialized representation.
   *
   * @param document The first instance.
   * @param binary   A buffer containing the serialized {@link CachedDocument}.
   *
   * @return {@code true} if equal.
   *
   * @throws SerializerException Propagated when deserialization fails.
   */
  @Override
  public boolean equals(@Nullable CachedDocument document, @Nullable ByteBuffer binary)
      throws SerializerException {
    // A null document never equals any stored entry; an empty buffer still fails as it does in
    // read.
    if (document == null) return false;

    if (binary == null || !binary.hasRemaining())
      throw new SerializerException("Cannot read from empty buffer");

    final CachedDocument restored = this.read(binary);
    // read always builds a new object, so equality falls to CachedDocument.equals on date and
    // bytes.
    if (document == restored) return true;
    return document.equals(restored);
  }

  /**
   * Compresses the provided payload using Zstd.
   *
   * @param input The data to compress.
   *
   * @return The compressed payload.
   */
  private static byte[] compress(final byte[] input) {
    // Ask libzstd for the worst-case output size for this payload so we can
    // allocate a destination buffer once and compress directly into it.
    final long maxCompressedSize = Zstd.compressBound(input.length);
    // The bound must fit a Java array index; inputs near Integer.MAX_VALUE can exceed it.
    if (maxCompressedSize > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Compressed buffer too large");

    final byte[] compressed = new byte[(int) maxCompressedSize];
    final long compressedSize = Zstd.compressByteArray(compressed, 0, compressed.length,
        input, 0, input.length, ZSTD_LEVEL);
    if (Zstd.isError(compressedSize))
      throw new IllegalStateException("Zstd compression failed: " + Zstd.getErrorName(compressedSize));

    // Trims the worst-case buffer to the bytes actually written.
    return Arrays.copyOf(compressed, (int) compressedSize);
  }

  /**
   * Determines whether the compressed representation is small enough to be stored.
   *
   * @param originalLength   Original XML length.
   * @param compressedLength Compressed payload length.
   *
   * @return {@code true} when compression should be used.
   */
  private static boolean shouldStoreCompressed(final int originalLength, final int compressedLength) {
    // Require at least a ~12.5% size reduction before choosing the compressed layout.
    return (compressedLength * 8L) <= (originalLength * 7L);
  }

  /**
   * Encodes a nullable date for persistence.
   *
   * @param date An optional date where {@code null} becomes {@code -1}.
   *
   * @return The encoded timestamp.
   */
  private static long encodeDate(final @Nullable Date date) {
    return date != null ? date.getTime() : -1L;
  }

  /**
   * Decodes a persisted timestamp.
   *
   * @param time A timestamp where {@code -1} represents {@code null}.
   *
   * @return The decoded date or {@code null}.
   */
  private static @Nullable Date decodeDate(final long time) {
    // Any value other than -1, including other negatives, becomes a Date.
    return time == -1L ? null : new Date(time);
  }
}

/*
 * Computes SHA-256 digests of byte arrays, UTF-8 text or file contents and returns them as
 * 64-character lowercase hexadecimal strings. Each call gets its own MessageDigest, so calls share
 * no digest state. A platform without the algorithm raises UnsupportedOperationException.
 */
package net.obvavik.ai.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA256 {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private SHA256() {}

  public static String hash(byte[] data) throws UnsupportedOperationException {
    final MessageDigest md = getAlgorithm();
    md.update(data, 0, data.length);
    final byte[] bytes = md.digest();
    return toHex(bytes);
  }

  public static String hash(String text) throws UnsupportedOperationException {
    final MessageDigest md = getAlgorithm();
    // Fixing the encoding to UTF-8 keeps the digest independent of the platform's default charset.
    final byte[] data = text.getBytes(StandardCharsets.UTF_8);
    md.update(data, 0, data.length);
    final byte[] bytes = md.digest();
    return toHex(bytes);
  }

  public static String hash(File file) throws IOException, UnsupportedOperationException {

    final MessageDigest md = getAlgorithm();
    final FileInputStream fis = new FileInputStream(file);
    final FileChannel in = fis.getChannel();

    try {
      // Maps the file read-only from offset 0 over its full size and feeds the mapping straight to
      // the digest, with no copy into a byte array.
      final MappedByteBuffer buffer = in.map(FileChannel.MapMode.READ_ONLY, 0, in.size());
      md.update(buffer);
      final byte[] bytes = md.digest();
      return toHex(bytes);
    } finally {
      // Closing the stream also closes its channel, and the finally block does this even when
      // mapping or digesting throws.
      fis.close();
    }
  }

  private static String toHex(byte[] data) {

    final StringBuilder hex = new StringBuilder(2 * data.length);
    final int shift = 4;
    final int byteMaskHigh = 0xF0;
    final int byteMaskLow = 0x0F;

    for (byte b : data) {
      // Masking before the shift drops sign extension. For byte 0xA5 (negative in Java), b & 0xF0
      // is 0xA0, which shifts to 10 and gives 'a', and b & 0x0F gives 5, which gives '5'.
      hex.append(HEX[(b & byteMaskHigh) >> shift])
          .append(HEX[b & byteMaskLow]);
    }

    return hex.toString();

  }

  private static MessageDigest getAlgorithm() throws UnsupportedOperationException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException ex) {
      throw new UnsupportedOperationException(ex);
    }
  }

}

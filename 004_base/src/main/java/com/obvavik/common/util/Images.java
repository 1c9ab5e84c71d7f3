package com.obvavik.common.util;

import org.jspecify.annotations.Nullable;

/**
 * Image helpers.
 */
public final class Images {

  private Images() {}

  /** @return the media type of the image from its first bytes (PNG, JPEG, GIF, WebP, BMP), or null */
  public static @Nullable String guessImageMimeType(byte[] data) {
    if (startsWith(data, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return "image/png";
    if (startsWith(data, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
    if (startsWith(data, 0, 'G', 'I', 'F', '8') && (startsWith(data, 4, '7', 'a') || startsWith(data, 4, '9', 'a')))
      return "image/gif";
    if (startsWith(data, 0, 'R', 'I', 'F', 'F') && startsWith(data, 8, 'W', 'E', 'B', 'P')) return "image/webp";
    if (data.length > 14 && startsWith(data, 0, 'B', 'M')) return "image/bmp";
    return null;
  }

  private static boolean startsWith(byte[] data, int offset, int... magic) {
    if (data.length < offset + magic.length) return false;
    for (int i = 0; i < magic.length; i++) {
      if ((data[offset + i] & 0xFF) != magic[i]) return false;
    }
    return true;
  }
}

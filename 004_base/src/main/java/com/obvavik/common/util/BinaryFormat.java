package com.obvavik.common.util;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Text formats for binary data.
 */
public enum BinaryFormat {

  /** Lower-case hexadecimal. */
  HEX {
    @Override
    public String encode(byte[] data) {
      return HexFormat.of().formatHex(data);
    }

    @Override
    public byte[] decode(String text) {
      return HexFormat.of().parseHex(text);
    }
  },

  /** Base64 with the URL-safe alphabet and no padding; decoding accepts padding or none. */
  BASE_64_URL {
    @Override
    public String encode(byte[] data) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    @Override
    public byte[] decode(String text) {
      return Base64.getUrlDecoder().decode(text);
    }
  };

  /** @return the data as text */
  public abstract String encode(byte[] data);

  /**
   * @return the bytes that the text stands for
   * @throws IllegalArgumentException if the text is not in this format
   */
  public abstract byte[] decode(String text);

  /** @return the text, encoded with the charset, as text in this format */
  public String encode(String text, Charset charset) {
    return encode(text.getBytes(charset));
  }

  /**
   * @return the text in this format decoded, then read with the charset
   * @throws IllegalArgumentException if the text is not in this format
   */
  public String decode(String text, Charset charset) {
    return new String(decode(text), charset);
  }
}

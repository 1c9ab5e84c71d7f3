package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Decodes text whose encoding is not given, from its byte order mark, its XML declaration or its
 * content.
 */
public final class CharsetDetector {

  private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

  private CharsetDetector() {}

  /**
   * Decodes a text file: by its byte order mark, else as UTF-8 if valid, else as windows-1252.
   *
   * @throws IOException if the file can't be read
   */
  public static CharBuffer decode(File f) throws IOException {
    ByteBuffer bytes = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(f.toPath()));
    Charset bom = skipBOM(bytes);
    if (bom != null) return strict(bom, bytes);
    try {
      return strict(StandardCharsets.UTF_8, bytes.duplicate());
    } catch (CharacterCodingException ex) {
      return Charset.forName("windows-1252").decode(bytes);
    }
  }

  /**
   * Decodes XML: by its byte order mark, else by the encoding of its XML declaration, else as UTF-8.
   *
   * @throws IOException if the bytes are not valid in that encoding, or the encoding is unknown
   */
  public static CharBuffer decodeXML(ByteBuffer bytes) throws IOException {
    Charset bom = skipBOM(bytes);
    if (bom != null) return strict(bom, bytes);
    byte[] head = new byte[Math.min(bytes.remaining(), 200)];
    bytes.duplicate().get(head);
    Charset cs = StandardCharsets.UTF_8;
    if (head.length >= 4 && head[0] == 0 && head[1] == '<' && head[2] == 0) cs = StandardCharsets.UTF_16BE;
    else if (head.length >= 4 && head[0] == '<' && head[1] == 0 && head[3] == 0) cs = StandardCharsets.UTF_16LE;
    else {
      Matcher m = XML_ENCODING.matcher(new String(head, StandardCharsets.ISO_8859_1));
      if (m.find()) {
        try {
          cs = Charset.forName(m.group(1));
        } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
          throw new IOException("Unsupported XML encoding: " + m.group(1), ex);
        }
      }
    }
    return strict(cs, bytes);
  }

  /** Moves the buffer past a byte order mark, returning its charset, or null if none. */
  private static @Nullable Charset skipBOM(ByteBuffer b) {
    int p = b.position();
    int r = b.remaining();
    if (r >= 3 && (b.get(p) & 0xFF) == 0xEF && (b.get(p + 1) & 0xFF) == 0xBB && (b.get(p + 2) & 0xFF) == 0xBF) {
      b.position(p + 3);
      return StandardCharsets.UTF_8;
    }
    if (r >= 2 && (b.get(p) & 0xFF) == 0xFE && (b.get(p + 1) & 0xFF) == 0xFF) {
      b.position(p + 2);
      return StandardCharsets.UTF_16BE;
    }
    if (r >= 2 && (b.get(p) & 0xFF) == 0xFF && (b.get(p + 1) & 0xFF) == 0xFE) {
      b.position(p + 2);
      return StandardCharsets.UTF_16LE;
    }
    return null;
  }

  private static CharBuffer strict(Charset cs, ByteBuffer bytes) throws CharacterCodingException {
    return cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(bytes);
  }
}

package net.obvavik.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SHA-256 of bytes, text and files as 64 lower-case hex characters.
 */
class SHA256Test {

  @Test
  void hashesTextBytesAndFilesAlike(@TempDir Path dir) throws Exception {
    // The standard SHA-256 test value for "abc", in lower-case hex.
    String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    // The string, byte and file forms must all agree on the same content.
    assertEquals(abc, SHA256.hash("abc"));
    assertEquals(abc, SHA256.hash("abc".getBytes(StandardCharsets.UTF_8)));
    File file = Files.writeString(dir.resolve("abc.txt"), "abc").toFile();
    assertEquals(abc, SHA256.hash(file));
    // UTF-8 text hashes as its UTF-8 bytes
    assertEquals(SHA256.hash("é".getBytes(StandardCharsets.UTF_8)), SHA256.hash("é"));
  }

}

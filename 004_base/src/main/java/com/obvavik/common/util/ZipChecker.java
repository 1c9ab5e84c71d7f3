package com.obvavik.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;

/**
 * Checks that a ZIP file is safe to extract: it reads every entry (so the file must be well
 * formed), and refuses entry paths that leave the target folder, too many entries, and archives
 * that expand too much (zip bombs).
 */
public final class ZipChecker {

  /** Maximum number of entries. */
  static final int MAX_ENTRIES = 10_000;

  /** Maximum total size once extracted (1 GiB). */
  static final long MAX_SIZE = 1L << 30;

  /** Maximum ratio of extracted size to file size, checked past {@link #RATIO_THRESHOLD} bytes. */
  static final int MAX_RATIO = 100;

  /** Extracted size under which the ratio is not checked (1 MiB). */
  static final long RATIO_THRESHOLD = 1L << 20;

  private final File zip;

  private @Nullable String error;

  /** @param zip the ZIP file to check */
  public ZipChecker(File zip) {
    this.zip = zip;
  }

  /** Checks the file; see {@link #hasError()} and {@link #getError()} for the result. */
  public void check() {
    this.error = null;
    long limit = Math.min(MAX_SIZE, Math.max(RATIO_THRESHOLD, MAX_RATIO * this.zip.length()));
    byte[] buffer = new byte[8192];
    long total = 0;
    int count = 0;
    try (ZipFile zf = new ZipFile(this.zip)) {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (++count > MAX_ENTRIES) {
          this.error = "More than " + MAX_ENTRIES + " entries";
          return;
        }
        if (isUnsafe(entry.getName())) {
          this.error = "Unsafe entry path: " + entry.getName();
          return;
        }
        if (entry.isDirectory()) continue;
        try (InputStream in = zf.getInputStream(entry)) {
          for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            total += n;
            if (total > limit) {
              this.error = "Extracted size over " + limit + " bytes for a " + this.zip.length() + "-byte file";
              return;
            }
          }
        }
      }
    } catch (IOException | RuntimeException ex) {
      this.error = "Invalid ZIP file: " + ex.getMessage();
    }
  }

  private static boolean isUnsafe(String name) {
    if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') != -1) return true;
    for (String part : name.split("[/\\\\]")) {
      if (part.equals("..")) return true;
    }
    return false;
  }

  /** @return whether the last check found a problem */
  public boolean hasError() {
    return this.error != null;
  }

  /** @return the problem found by the last check, or "" */
  public String getError() {
    return this.error == null ? "" : this.error;
  }
}

package com.obvavik.testing;

import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Changes the global settings of the test web application while it runs, as a person would edit
 * {@code global.properties}, then has the program reload them.
 */
public final class TestSettings {

  /** The address of clamd that {@code .ci/run} starts. */
  public static final String CLAMD = "localhost:3310";

  /** The string that clamd's test signature (see {@code .ci/run}) finds. */
  public static final String MALWARE = "OBVAVIK-CLAMAV-TEST-MALWARE";

  private TestSettings() {
  }

  /**
   * Sets global settings (the last value of a key wins) and reloads them.
   *
   * @param nameValues setting names and values, in pairs
   */
  public static void set(String... nameValues) {
    // Starts with a newline, so the first setting does not join a last line that lacks one.
    StringBuilder lines = new StringBuilder("\n");
    // A trailing name without a value is ignored.
    for (int i = 0; i + 1 < nameValues.length; i += 2) lines.append(nameValues[i]).append('=').append(nameValues[i + 1]).append('\n');
    try {
      // Appended and never removed here, so the settings stay for the rest of the run.
      Files.writeString(TestWebApp.folder().toPath().resolve("WEB-INF/config/global.properties"), lines, StandardOpenOption.APPEND);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    try {
      Settings.init(Settings.getServletContext(), true);
    } catch (IllegalStateException ex) {
      // When no servlet context is available, the settings are loaded from the folder instead.
      Settings.init(TestWebApp.folder());
    }
  }

  /** @return whether clamd answers at {@link #CLAMD} */
  public static boolean clamdRunning() {
    // Host and port are written out apart from CLAMD and must stay equal to it.
    try (Socket socket = new Socket("localhost", 3310)) {
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

}

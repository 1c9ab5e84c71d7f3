/*
 * Checks the malware scanner client against a live clamd and against a port where nothing listens.
 * The live test points the malwareScanner setting at the daemon and gets the scanner from
 * SecurityUtils. It then scans a clean stream and an infected one, reads the daemon's version and
 * runs the health check. A finally block empties the setting again, so later tests get no scanner.
 * The second test needs no daemon: on a port that was just free, it checks how ping, scan and the
 * health check at each level report the failure.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;
import com.obvavik.testing.TestSettings;
import com.obvavik.testing.TestWebApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Malware scans by clamd (started by {@code .ci/run}; skipped where it isn't running).
 */
class ClamAVClientTest {

  /**
   * Builds size bytes of 'a' with the test signature copied in from offset at, or no signature
   * when at is negative; the whole signature must fit after at, else arraycopy throws. For
   * example, content(5000, 2040) puts the signature's first byte at index 2040.
   */
  private static byte[] content(int size, int at) {
    byte[] bytes = new byte[size];
    Arrays.fill(bytes, (byte) 'a');
    byte[] malware = TestSettings.MALWARE.getBytes(StandardCharsets.US_ASCII);
    if (at >= 0) System.arraycopy(malware, 0, bytes, at, malware.length);
    return bytes;
  }

  @Test
  void scansStreamsWithTheConfiguredDaemon() throws IOException {
    // Skips the test instead of failing it when the daemon does not answer, so the rest runs only
    // where clamd is up.
    assumeTrue(TestSettings.clamdRunning(), "clamd is not running on " + TestSettings.CLAMD);
    TestSettings.set("malwareScanner", TestSettings.CLAMD);
    try {
      // The scanner is chosen from the setting made just above, so the setting has to come first.
      MalwareScanner scanner = SecurityUtils.getMalwareClient();
      assertTrue(scanner.isAvailable());
      assertEquals(ScanResult.Status.OK, scanner.scan(new ByteArrayInputStream(content(5000, -1))).getStatus());
      // the signature straddles two chunks of the stream
      ScanResult found = scanner.scan(new ByteArrayInputStream(content(5000, 2040)));
      assertEquals(ScanResult.Status.VIRUS_FOUND, found.getStatus());
      assertEquals("Obvavik.Test.Malware.UNOFFICIAL", found.getSignature());
      // The cast relies on the configured setting yielding a ClamAVClient.
      assertTrue(((ClamAVClient) scanner).version().startsWith("ClamAV "));
      HealthCheck check = ClamAVCheck.fromProperty(TestSettings.CLAMD).execute(HealthLevel.STANDARD);
      assertEquals(HealthStatus.PASS, check.status(), check.message());
    } finally {
      // Empties the setting even when an assertion fails, so other tests do not scan through the
      // daemon.
      TestSettings.set("malwareScanner", "");
    }
  }

  @Test
  void unreachableOrMisconfiguredDaemonFails() throws IOException {
    // Nothing should be listening on a port that was free a moment ago, so every connection below
    // is refused.
    int port = TestWebApp.freePort();
    ClamAVClient client = new ClamAVClient("localhost", port);
    assertFalse(client.ping());
    assertThrows(IOException.class, () -> client.scan(new ByteArrayInputStream(content(10, -1))));
    // At STANDARD level the check contacts the daemon and fails. At BASIC level it passes on the
    // same well-formed host:port, and fails only when the property has no port or a non-numeric
    // port.
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("localhost:" + port).execute(HealthLevel.STANDARD).status());
    assertEquals(HealthStatus.PASS, ClamAVCheck.fromProperty("localhost:" + port).execute(HealthLevel.BASIC).status());
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("localhost").execute(HealthLevel.BASIC).status());
    assertEquals(HealthStatus.FAIL, ClamAVCheck.fromProperty("localhost:clamd").execute(HealthLevel.BASIC).status());
  }

}

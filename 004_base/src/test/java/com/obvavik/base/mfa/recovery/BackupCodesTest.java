/*
 * Tests BackupCodes: generating a set of codes, its comma-separated data form and parse, single
 * use through invalidate, and XML printing that shows only the count.
 */
package com.obvavik.base.mfa.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Backup codes, each good once, kept as data and never printed.
 */
class BackupCodesTest {

  @Test
  void codesAreKeptAsDataAndUsedOnce() {
    BackupCodes codes = BackupCodes.newBackupCodes(10);
    List<String> list = List.of(codes.asData().split(","));
    assertEquals(10, new HashSet<>(list).size());
    for (String code : list) assertTrue(code.matches("[1-9A-HJ-NP-Z]{16}"), code);
    BackupCodes stored = BackupCodes.parse(codes.asData());
    assertTrue(stored.hasCode(list.get(3)));
    assertTrue(stored.invalidate(list.get(3)));
    // A code can be invalidated only once, and the change survives a round trip through asData and
    // parse.
    assertFalse(stored.invalidate(list.get(3)));
    assertFalse(BackupCodes.parse(stored.asData()).hasCode(list.get(3)));
    assertEquals(9, BackupCodes.parse(stored.asData()).count());
    // Matching is case-sensitive: the lower-case form of a valid code is not found.
    assertFalse(stored.hasCode(list.get(4).toLowerCase()));
  }

  @Test
  void parseKeepsOnlyCodesAndPrintingShowsNone() {
    assertTrue(BackupCodes.parse("").isEmpty());
    // Of "ABCDEFGH", two empty entries and "ABCDEFGHJ", only the last is kept, so the count is 1.
    BackupCodes parsed = BackupCodes.parse("ABCDEFGH,,ABCDEFGHJ,");
    assertEquals(1, parsed.count());
    assertTrue(parsed.hasCode("ABCDEFGHJ"));
    assertTrue(BackupCodes.newBackupCodes(0).isEmpty());
    BackupCodes codes = BackupCodes.newBackupCodes(3);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      codes.print(out);
      out.flush();
      // The printed element holds the count alone and none of the codes.
      assertEquals("<backup-codes count=\"3\"/>", out.toString().trim());
    }
  }

}

package com.obvavik.base.mfa.recovery;

import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.oauth.Passwords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holds a bunch of backup codes linked to a Member's
 * Authenticator.
 *
 *
 */
public final class BackupCodes implements ChallengeData {

  private static final char[] ALPHA_NUMERIC = "123456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();

  private static final int DEFAULT_CODE_LENGTH = 16;

  private final List<String> codes;

  BackupCodes(List<String> codes) {
    this.codes = Objects.requireNonNull(codes);
  }

  public static BackupCodes newBackupCodes(int count) {
    List<String> codes = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      codes.add(Passwords.random(DEFAULT_CODE_LENGTH, ALPHA_NUMERIC));
    }
    return new BackupCodes(codes);
  }

  public boolean isEmpty() {
    return this.codes.isEmpty();
  }

  public int count() {
    return this.codes.size();
  }

  public boolean hasCode(String code) {
    return this.codes.contains(code);
  }

  /**
   * Removes only the first equal entry and returns false when the code is absent, so a code used
   * twice fails the second time.
   */
  public boolean invalidate(String code) {
    return this.codes.remove(code);
  }

  /**
   * Pieces of 8 characters or fewer are dropped, so an empty string or empty entries between
   * commas give no codes.
   */
  public static BackupCodes parse(String data) {
    // the list is comma separated
    List<String> codes = Arrays.stream(data.split(","))
        .filter(s -> s.length() > 8)
        .toList();
    // Mutable copy so that codes can be invalidated
    return new BackupCodes(new ArrayList<>(codes));
  }

  public String asData() {
    return String.join(",", this.codes);
  }

  @Override
  public boolean isSecret() {
    return true;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("backup-codes");
    out.field("count", this.codes.size());
    out.endObject();
  }

}

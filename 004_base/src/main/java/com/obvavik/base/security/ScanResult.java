package com.obvavik.base.security;

import org.jspecify.annotations.Nullable;

/**
 * The result of a malware scan.
 */
public final class ScanResult {

  /**
   * The outcome of a scan.
   */
  public enum Status { OK, VIRUS_FOUND, ERROR }

  private final Status status;

  private final String output;

  /**
   * Null when nothing was found or the scanner named nothing.
   */
  private final @Nullable String signature;

  /**
   * Always leaves the signature null, as needed for OK and ERROR results.
   */
  public ScanResult(Status status, String output) {
    this(status, output, null);
  }

  /**
   * @param status    the outcome
   * @param output    the raw answer of the scanner
   * @param signature the name of the malware found, if any
   */
  public ScanResult(Status status, String output, @Nullable String signature) {
    this.status = status;
    this.output = output;
    this.signature = signature;
  }

  public Status getStatus() {
    return this.status;
  }

  public String getOutput() {
    return this.output;
  }

  public @Nullable String getSignature() {
    return this.signature;
  }
}

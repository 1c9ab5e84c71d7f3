package com.obvavik.base.generator;

/**
 * Errors raised by the generator framework itself (IDs 0x0100 to 0x01ff).
 */
public enum FrameworkErrorID implements ErrorID {

  /** An error with no more specific ID. */
  UNSPECIFIED(0x0100, "Unspecified error"),

  /** The generator class could not be found. */
  GENERATOR_NOT_FOUND(0x0101, "Generator not found"),

  /** The generator class could not be instantiated. */
  GENERATOR_INSTANTIATION_ERROR(0x0102, "Unable to instantiate generator"),

  /** The permission check failed. */
  FAILED_PERMISSION_CHECK(0x0103, "Failed permission check");

  private final int id;

  private final String message;

  /**
   * Keep new IDs within 0x0100 to 0x01ff; they are written as four hexadecimal digits, for example
   * "0x0103".
   */
  FrameworkErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }

}

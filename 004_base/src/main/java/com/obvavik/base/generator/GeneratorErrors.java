package com.obvavik.base.generator;

/**
 * Utility methods for generator errors.
 */
public final class GeneratorErrors {

  private GeneratorErrors() {
  }

  /**
   * Formats an error ID as it is written in the <code>id</code> attribute, for example "0x0203".
   *
   * @param id the error ID
   *
   * @return the ID as a four-digit hexadecimal string
   */
  public static String format(int id) {
    // Upper-case hexadecimal padded to four digits: 259 gives "0x0103"; IDs above 0xFFFF get more
    // digits.
    return String.format("0x%04X", id);
  }

}

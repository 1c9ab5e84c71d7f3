package com.obvavik.base.serial;

/**
 * An object that can write itself to any output printer.
 */
public interface UniversallyPrintable {

  /**
   * Prints this object.
   *
   * @param out the printer to write to
   */
  void print(OutputPrinter out);

}

package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A step of a {@link LoadingThread}: it reports its progress and can be cancelled.
 */
public interface LoadingThreadAction {

  /**
   * @return the name of the step, as shown in the progress of the thread
   */
  String name();

  /**
   * Writes the progress of this step as XML, as {@link #print(OutputPrinter)} does.
   *
   * @param xml the XML writer
   */
  default void toXML(XMLWriter xml) {
    // The XML form goes through print, so a step implements print only and both outputs always
    // match.
    print(new XMLOutputPrinter(xml));
  }

  /**
   * Prints the progress of this step (an "action" object with its name, and the current and total
   * number of items where known).
   *
   * @param out the printer
   */
  void print(OutputPrinter out);

  /**
   * Asks this step to stop as soon as possible.
   */
  void cancel();

}

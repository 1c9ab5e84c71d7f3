package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;

/**
 * A step of a {@link LoadingThread} that counts the items it has done, and stops when cancelled.
 */
abstract class ProgressAction implements LoadingThreadAction {

  protected final LoadingThread parent;

  protected volatile boolean cancelled = false;

  protected int current = 0;

  protected int total = 0;

  /**
   * @param dad the loading thread
   */
  ProgressAction(LoadingThread dad) {
    this.parent = dad;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.current);
    out.field("total", this.total);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

}

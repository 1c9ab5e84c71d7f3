package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggerAdaptor;

import java.io.IOException;

/**
 * Logs the start and the stages of process threads (log "Process").
 */
public final class ProcessLogger extends XLoggerAdaptor {

  /**
   * Creates the process logger.
   *
   * @throws IOException if the log cannot be set up
   */
  public ProcessLogger() throws IOException {
    super("Process");
  }

  /**
   * Logs the start of a thread.
   *
   * @param thread the thread being started
   */
  public void startThread(ProcessThread thread) {
    ProcessStage stage = new ProcessStage(thread);
    stage.setMessage("Started");
    info(stage);
  }

}

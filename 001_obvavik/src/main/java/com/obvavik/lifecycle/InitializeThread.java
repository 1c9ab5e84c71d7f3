package com.obvavik.lifecycle;

import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process that starts the lifecycle modules in order, in the background.
 *
 * <p>A module that fails is logged and reported as an error; the following modules still start.
 */
public final class InitializeThread extends ProcessThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(InitializeThread.class);

  private final ServletContext context;

  private final List<LifeCycleTask> modules;

  /**
   * @param context the servlet context of the web application
   * @param modules the modules, in the order they start
   */
  public InitializeThread(ServletContext context, List<LifeCycleTask> modules) {
    super("system", "Initialize", null);
    this.context = context;
    // An unmodifiable copy fixes the start order and lets modules() hand the list out as it is.
    this.modules = List.copyOf(modules);
  }

  /**
   * @return the modules, in the order they start
   */
  public List<LifeCycleTask> modules() {
    return this.modules;
  }

  @Override
  public void process() {
    List<String> failed = new ArrayList<>();
    for (LifeCycleTask module : this.modules) {
      // The status names each module as it starts, so a start that hangs shows which module it is.
      updateStatus(ProcessStage.Status.INPROGRESS, "Starting " + module.name());
      try {
        module.init(this.context);
      } catch (RuntimeException | LinkageError ex) {
        LOGGER.error("Module {} failed to start", module.name(), ex);
        failed.add(module.name());
        updateStatus(ProcessStage.Status.ERROR, "Module " + module.name() + " failed to start: " + ex.getMessage());
      }
    }
    // The failed modules are listed in start order, e.g. "Initialized with errors in: mail, help".
    complete(failed.isEmpty() ? "Initialized" : "Initialized with errors in: " + String.join(", ", failed));
  }

}

package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.ant.AntRunner;
import com.obvavik.publisher.exceptions.BuildCancelledException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.jspecify.annotations.Nullable;

/**
 * Runs an Ant build script in-process on one file of a loading zone, before it is registered. The
 * script may rewrite or remove the file and add files to the zone.
 *
 * <p>The script gets the properties {@code ps-file} (the file), {@code ps-file-path} (its path in
 * the zone), {@code ps-loading-zone} (the zone folder), {@code ps-confirmed} (whether overwriting
 * files is confirmed), {@code ps-username}, {@code ps-group}, {@code ps-working} (an empty working
 * folder), {@code ps-sessionfolder} and {@code ps-session} (the user's publish session folder) and those
 * given with the script ({@code ps-param-x} is read as {@code ps.param.x}).
 */
public final class AntScript implements LoadingThreadAction {

  private final ProcessThread parent;

  private final IncomingFile file;

  private final File script;

  private final @Nullable String target;

  private final Map<String, String> properties = new HashMap<>();

  /**
   * Volatile so that a cancel set on one thread is seen by the thread running the build.
   */
  private volatile boolean cancelled = false;

  private volatile boolean running = false;

  /**
   * @param dad        the thread running the script
   * @param zone       the loading zone of the file
   * @param file       the file to process
   * @param script     the Ant build file
   * @param target     the target to run, null for the default target
   * @param properties more "ps-" properties for the script
   */
  AntScript(ProcessThread dad, LoadingZone zone, IncomingFile file, File script, @Nullable String target,
      Map<String, String> properties) {
    this.parent = dad;
    this.file = file;
    this.script = script;
    this.target = target;
    // The given properties go in first, so the fixed "ps-" properties below override any given
    // with the same name.
    this.properties.putAll(properties);
    this.properties.put("ps-file", file.getFile().getAbsolutePath());
    this.properties.put("ps-file-path", file.getPath());
    this.properties.put("ps-loading-zone", zone.baseDirectory().getAbsolutePath());
    this.properties.put("ps-username", dad.getUsername());
    this.properties.put("ps-group", dad.getGroup());
    // A working folder per user; e.g. user "jo" gives
    // WEB-INF/state/publish/working/ps-users/jo/ps-upload under the context path.
    this.properties.put("ps-working", new File(Settings.getContextPath(), "WEB-INF/state/publish/working/ps-users/"
        + dad.getUsername() + "/ps-upload").getAbsolutePath());
    // Stays "false" unless setConfirmed is called before run.
    this.properties.put("ps-confirmed", "false");
  }

  /** @return the file that the script processes */
  public IncomingFile getProcessedFile() {
    return this.file;
  }

  /**
   * @param confirmed whether the user confirmed that existing files may be overwritten
   */
  public void setConfirmed(boolean confirmed) {
    this.properties.put("ps-confirmed", Boolean.toString(confirmed));
  }

  @Override
  public String name() {
    // The script is named by its parent folder, so scripts in different folders can share a file
    // name.
    return "Ant script " + this.script.getParentFile().getName() + " on " + this.file.getPath();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("running", this.running);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * Runs the script; a build error fails the thread.
   */
  public void run() {
    // A cancel before the start skips the script without any status update.
    if (this.cancelled) return;
    this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Running " + name());
    AntRunner runner = new AntRunner();
    runner.addListener(new Listener());
    this.running = true;
    try {
      runner.setProperties(this.properties, false);
      runner.init(this.script.getAbsolutePath(), null, null);
      runner.runTarget(this.target);
    } catch (BuildCancelledException ex) {
      this.parent.updateStatus(ProcessStage.Status.WARNING, name() + " cancelled");
    } catch (BuildException ex) {
      this.parent.fail(name() + " failed: " + ex.getMessage());
    } finally {
      // Runs on every outcome, so running is cleared and the runner is always destroyed.
      this.running = false;
      runner.destroy();
    }
  }

  /**
   * Reports the warnings and errors of the build, and stops it when the script is cancelled.
   */
  private final class Listener implements BuildListener {

    private void checkCancelled() {
      // Checked only when the build, a target or a task starts, so a task already running finishes
      // before the build stops.
      if (AntScript.this.cancelled) throw new BuildCancelledException();
    }

    @Override
    public void buildStarted(BuildEvent event) {
      checkCancelled();
    }

    @Override
    public void buildFinished(BuildEvent event) {
    }

    @Override
    public void targetStarted(BuildEvent event) {
      checkCancelled();
    }

    @Override
    public void targetFinished(BuildEvent event) {
    }

    @Override
    public void taskStarted(BuildEvent event) {
      checkCancelled();
    }

    @Override
    public void taskFinished(BuildEvent event) {
    }

    @Override
    public void messageLogged(BuildEvent event) {
      // Ant priorities grow less severe with higher numbers, so this keeps errors and warnings.
      // Blank messages are dropped.
      if (event.getPriority() <= Project.MSG_WARN && event.getMessage() != null && !event.getMessage().isBlank()) {
        AntScript.this.parent.updateStatus(ProcessStage.Status.WARNING, event.getMessage());
      }
    }
  }
}

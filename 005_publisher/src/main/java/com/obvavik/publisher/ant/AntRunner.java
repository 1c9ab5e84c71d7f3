package com.obvavik.publisher.ant;

import com.obvavik.publisher.exceptions.BuildCancelledException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.jspecify.annotations.Nullable;

/**
 * An Ant Task runner.
 * 
 */
public final class AntRunner {

  /**
   * The project to run tasks in
   */
  private Project project = new Project();

  /**
   * Add a Build Availability Listener to the current task
   * 
   * @param listener The listener to add
   */
  public void addListener(BuildListener listener) {
    this.project.addBuildListener(listener);
  }

  /**
   * Initialise the Ant Task with a build file and optional base directory
   * (if not given, the directory to the file will be taken as the base dir)
   * 
   * @param filename The file name
   * @param baseDir The base directory (may be null)
   * @param inputs Unused
   * 
   * @throws BuildException If the build file is invalid or cannot be read, or
   *         if the base directory doesn't exist/isn't a directory
   */
  public void init(@Nullable String filename, @Nullable String baseDir, @Nullable Map<String, String> inputs) throws BuildException {
    this.project.init();
    // With no file name, build.xml is resolved against the working directory of the process.
    File buildfile = new File(filename == null ? "build.xml" : filename);
    if (!buildfile.exists() || !buildfile.isFile())
      throw new BuildException("Configuration file " + buildfile + " is invalid.");
    String dir = baseDir;
    if (dir == null) {
      try {
        // The absolute form is used so that a bare relative name such as "build.xml" has a parent
        // here.
        dir = buildfile.getAbsoluteFile().getParentFile().getCanonicalPath();
      } catch (IOException e) {
        dir = buildfile.getAbsoluteFile().getParentFile().getAbsolutePath();
      }
    }
    try {
      this.project.setBasedir(dir);
    } catch (BuildException e) {
      // Ant reports a bad base directory as a BuildException; it is rewrapped with a clearer
      // message.
      throw new BuildException("The given basedir doesn't exist, or isn't a directory.", e);
    }

    try {
      ProjectHelper.configureProject(this.project, buildfile);
    } catch (BuildException e) {
      throw new BuildException("Configuration file " + buildfile + " cannot be read: " + e.getMessage(), e);
    }

    // Start from an empty working folder
    String workingFolder = this.project.getProperty("ps-working");
    if (workingFolder != null) {
      File working = new File(workingFolder);
      if (working.exists()) {
        try {
          // Contents from an earlier run are removed; a failed delete or create only logs a
          // warning so the build still starts.
          FileUtils.deleteDirectory(working);
        } catch (IOException ex) {
          this.project.log("Failed to delete working folder: " + ex.getMessage(), Project.MSG_WARN);
        }
      }
      working.mkdirs();
      if (!working.exists()) {
        this.project.log("Failed to create working folder", Project.MSG_WARN);
      }
    } else {
      this.project.log("Working folder not found!", Project.MSG_WARN);
    }
  }

  /**
   * Sets a list of properties and values that can be retrieved as property="value"
   * during Ant tasks.
   * 
   * Only properties prefixed with ps- will be added; the prefix ps-param- is
   * replaced by ps.param.
   * 
   * @param properties A map of key,values
   * @param overridable Whether the properties are set as overridable project
   *        properties rather than user properties
   */
  @SuppressWarnings("null")
  public void setProperties(@Nullable Map<String, String> properties, boolean overridable) {
    if (properties == null)
      return;

    for (Map.Entry<String, String> property : properties.entrySet()) {
      String name = property.getKey();
      String value = property.getValue();

      // Only properties starting with ps- will be added
      if (!name.startsWith("ps-"))
        continue;

      if (name.startsWith("ps-param-")) {
        // Only the first occurrence is replaced, so "ps-param-x" becomes "ps.param.x".
        name = name.replaceFirst("ps-param-", "ps.param.");
      }

      if (overridable) {
        this.project.setProperty(name, value);
      } else {
        // User properties take precedence over those set inside the build file, which cannot then
        // change them.
        this.project.setUserProperty(name, value);
      }
    }
  }

  /**
   * Run the given task from the build file, or the default target if null.
   * 
   * @param taskName The task to run
   * 
   * @throws BuildCancelledException If the process has been cancelled.
   * @throws BuildException If an exception occurred while running this target.
   */
  public void runTarget(@Nullable String taskName) {
    try {
      this.project.executeTarget(taskName == null ? this.project.getDefaultTarget() : taskName);
    } catch (BuildCancelledException cancelled) {
      throw cancelled;
    } catch (BuildException ex) {
      // Throws BuildCancelledException instead when the cause is an interruption.
      handleInterrupted(ex);
      throw ex;
    } catch (Exception ex) {
      handleInterrupted(ex);
      throw new BuildException("Unknown error", ex);
    }
  }

  private void handleInterrupted(Exception ex) throws BuildCancelledException {
    // Only a direct cause is inspected; an interruption nested deeper is reported as an ordinary
    // failure.
    if (ex.getCause() instanceof InterruptedException) {
      String msg = ex.getMessage();
      String cmsg = ex.getCause().getMessage();
      this.project.log("Publish interrupted: " + (msg != null ? msg : "") + ' ' + (cmsg != null ? cmsg : ""),
          Project.MSG_INFO);
      throw new BuildCancelledException();
    }
  }

  /**
   * Destroy this instance
   */
  public void destroy() {
    // The instance cannot be used after this; any further call fails with a NullPointerException.
    this.project = null;
  }
}

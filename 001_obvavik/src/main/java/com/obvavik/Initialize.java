package com.obvavik;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.lifecycle.AIModule;
import com.obvavik.lifecycle.CacheModule;
import com.obvavik.lifecycle.HelpModule;
import com.obvavik.lifecycle.IndexingModule;
import com.obvavik.lifecycle.InitializeThread;
import com.obvavik.lifecycle.LifeCycleTask;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.lifecycle.OAuthModule;
import com.obvavik.lifecycle.ProcessModule;
import com.obvavik.lifecycle.SystemModule;
import com.obvavik.lifecycle.WebhookModule;
import com.obvavik.mail.IncomingMailHandler;

import java.util.List;
import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes and destroys the ObvaVik servlet context.
 *
 * <p>Lifecycle details:
 * <ul>
 *   <li>{@code contextInitialized(...)} loads settings, creates the ordered module task list,
 *       starts a background {@link com.obvavik.lifecycle.InitializeThread}, and tracks that thread.</li>
 *   <li>{@code contextDestroyed(...)} stops the modules in reverse order.</li>
 *   <li>{@code setInitThread(...)} captures the single initializer thread instance and
 *       {@code thread()} exposes it, throwing if it has not been started.</li>
 * </ul>
 */
public final class Initialize implements ServletContextListener {
  private static final Logger LOGGER = LoggerFactory.getLogger(Initialize.class);

  /** Thread used to execute ordered initialization. */
  private static @Nullable InitializeThread initThread = null;

  /**
   * Initializes the ObvaVik at server startup.
   *
   * <p>This loads settings and then runs module setup in a fixed order.
   * The modules handle cache, indexing, mail, webhooks, processes, OAuth, AI,
   * help and other runtime systems.</p>
   *
   * <p>If initialization throws at this stage, the exception is logged and
   * the database is disabled.</p>
   */
  @Override
  public void contextInitialized(final ServletContextEvent event) {
    try {
      ServletContext context = event.getServletContext();
      // Settings need to be initialized first
      Settings.init(context, true);

      // Order matters: modules are initialized in list order and stopped in reverse, so later
      // modules may rely on earlier ones (cache first, help last). Reordering changes both startup
      // and shutdown order.
      List<LifeCycleTask> components = List.of(
          new CacheModule(),
          new SystemModule(),
          new IndexingModule(),
          new WebhookModule(),
          new MailModule(),
          new ProcessModule(),
          new OAuthModule(),
          new AIModule(),
          new HelpModule()
      );

      InitializeThread thread = new InitializeThread(context, components);
      // The thread is registered before it is started, so contextDestroyed can find its module
      // list even if starting it throws afterwards.
      setInitThread(thread);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
    } catch (RuntimeException ex) {
      LOGGER.error("Failed to initialize ObvaVik", ex);
      // Any runtime failure during setup leaves the database disabled, with the message recorded,
      // instead of letting the exception escape the listener.
      Database.disable("Failed to initialize ObvaVik: "+ex.getMessage());
    }
  }

  /**
   * Shutdown the system when the server is stopped.
   *
   * <p>This reads the module list of the initialization thread and stops
   * modules in reverse order.</p>
   *
   * <p>If {@code initThread} is {@code null}, shutdown is skipped because the
   * process was never started.</p>
   */
  public void contextDestroyed(final ServletContextEvent event) {
    InitializeThread thread = initThread;
    // Nothing to stop if contextInitialized failed before registering the thread.
    if (thread == null) return;

    ServletContext context = event.getServletContext();

    // Set before any module stops, so incoming mail handling sees the shutdown flag while the
    // modules are still being torn down.
    IncomingMailHandler.setShutdown(true);

    // Reverse of the initialization order; every module's stop is called whether or not its init
    // ran.
    for (LifeCycleTask task : thread.modules().reversed()) {
      task.stop(context);
    }
  }

  /**
   * Registers the running initialization thread for later use.
   */
  private static void setInitThread(InitializeThread thread) {
    initThread = thread;
  }

  /** Returns the current initialization thread.
   *
   * <p>Throws if it has not been set yet.</p>
   */
  public static InitializeThread thread() {
    // Throws NullPointerException with this message when called before contextInitialized has
    // registered a thread.
    return Objects.requireNonNull(initThread, "Initialization thread not started");
  }
}

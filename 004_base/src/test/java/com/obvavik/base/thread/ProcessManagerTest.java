/*
 * Drives the shared process manager through the life of background threads, using a process that
 * blocks until it is released or cancelled. Each test starts Waiting threads and waits on their
 * started latch, so the status is read only after process() has set its INPROGRESS message. It
 * then reads the manager's XML report for one group id. Each test uses its own group ids, from
 * 3001 to 3004, because the singleton holds threads from every test in the run.
 */
package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Background processes run, reported, cancelled and dropped by the process manager.
 */
class ProcessManagerTest {

  /**
   * One instance for the whole run: a started thread stays listed in it until clearIfFinished
   * drops it.
   */
  private static final ProcessManager MANAGER = ProcessManager.getInstance();

  /** A process that waits until it is cancelled or released, then ends as it is told. */
  private static final class Waiting extends ProcessThread {
    /**
     * Counted down once process() has set its status, so a test can wait for a report that is sure
     * to carry the message.
     */
    final CountDownLatch started = new CountDownLatch(1);
    /**
     * Lets the wait loop end without a cancel, so the process finishes normally.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Holds the name of the thread that runs process(), which shows whether the manager names the
     * worker after the process.
     */
    volatile String runningAs = "";
    /**
     * Set before start to make process() throw after the wait, which the manager reports as
     * FAILED.
     */
    volatile boolean crash = false;

    Waiting(String name, long groupId) {
      super("tester", name, groupId, "grp" + groupId);
    }

    @Override
    public void process() {
      this.runningAs = Thread.currentThread().getName();
      updateStatus(ProcessStage.Status.INPROGRESS, "waiting <&>");
      this.started.countDown();
      try {
        // Polls every 20 ms, so a cancel is noticed within that time even if release is never
        // counted down; await returns true as soon as the latch is released.
        while (!wasCancelled() && !this.release.await(20, TimeUnit.MILLISECONDS)) {
          // wait
        }
      } catch (InterruptedException ex) {
        // Sets the interrupt flag again, so code that runs after process() can still see the
        // interruption.
        Thread.currentThread().interrupt();
      }
      if (this.crash) throw new IllegalStateException("crashed");
    }
  }

  /**
   * Writes the manager's report for one group id, or for threads across groups when the id is
   * null, as the cancel test does.
   */
  private static String status(Long groupId) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    MANAGER.outputThreadsForGroup(groupId, xml);
    return xml.toString();
  }

  /**
   * Polls every 20 ms for at most 250 rounds, about five seconds, then asserts. A thread that
   * never ends fails the test with its name instead of hanging it.
   */
  private static void awaitFinished(ProcessThread thread) throws InterruptedException {
    for (int i = 0; i < 250 && !thread.isFinished(); i++) Thread.sleep(20);
    assertTrue(thread.isFinished(), thread.getName());
  }

  @Test
  void startReportCancelAndDrop() throws Exception {
    Waiting thread = new Waiting("Cancel me", 3001L);
    MANAGER.start(thread);
    assertTrue(thread.started.await(5, TimeUnit.SECONDS));
    String id = thread.getThreadID();
    assertNotNull(id);
    assertEquals("Cancel me", thread.runningAs);
    String xml = status(3001L);
    // The message is escaped for XML: waiting <&> becomes waiting &lt;&amp;&gt;.
    assertTrue(xml.startsWith("<threads><thread id=\"" + id + "\" name=\"Cancel me\" username=\"tester\" groupid=\"3001\""
        + " group=\"grp3001\" status=\"INPROGRESS\"><message>waiting &lt;&amp;&gt;</message>"), xml);
    // Another group id sees an empty report, since the report is filtered by group.
    assertEquals("<threads/>", status(3002L));
    // Not finished: kept
    MANAGER.clearIfFinished(id);
    assertNotNull(MANAGER.getThread(id));
    MANAGER.cancel(id);
    // An unknown id is accepted without an exception.
    MANAGER.cancel("no-such-thread");
    awaitFinished(thread);
    // A cancelled process ends with the status CANCELLED and stays listed until it is cleared.
    assertTrue(status(null).contains("status=\"CANCELLED\""));
    MANAGER.clearIfFinished(id);
    assertNull(MANAGER.getThread(id));
    // Once cleared, the id is gone from both lookup and the id list, and the group report is empty
    // again.
    assertFalse(MANAGER.getThreadIDs().contains(id));
    assertEquals("<threads/>", status(3001L));
  }

  @Test
  void everyProcessEndsFinishedAndStaysSo() throws Exception {
    Waiting done = new Waiting("Done", 3003L);
    Waiting crashed = new Waiting("Crash", 3003L);
    crashed.crash = true;
    MANAGER.start(done);
    MANAGER.start(crashed);
    assertTrue(done.started.await(5, TimeUnit.SECONDS) && crashed.started.await(5, TimeUnit.SECONDS));
    done.release.countDown();
    crashed.release.countDown();
    awaitFinished(done);
    awaitFinished(crashed);
    String xml = status(3003L);
    assertTrue(xml.contains("name=\"Done\" username=\"tester\" groupid=\"3003\" group=\"grp3003\" status=\"COMPLETED\"><message>waiting"), xml);
    // The exception thrown by process() becomes status FAILED, with the message 'Unexpected error:
    // ' followed by the exception's text.
    assertTrue(xml.contains("status=\"FAILED\"><message>Unexpected error: crashed</message>"), xml);
    assertTrue(crashed.hasError() && !done.hasError());
    // Updates after the end are ignored
    done.updateStatus(ProcessStage.Status.INPROGRESS, "again");
    assertFalse(status(3003L).contains("again"));
  }

  @Test
  void stageLogEntry() throws Exception {
    ProcessThread thread = new Waiting("Log", 3004L);
    // A stage made for a thread that was never started begins as INITIALISED and has no message
    // attribute.
    ProcessStage stage = new ProcessStage(thread);
    StringBuilder log = new StringBuilder();
    stage.toXMLLog(log);
    assertEquals("<thread status=\"INITIALISED\" />", log.toString());
    stage.setStatus(ProcessStage.Status.WARNING);
    stage.setMessage("a \"b\" <c>");
    log.setLength(0);
    stage.toXMLLog(log);
    // In the log attribute, quotes are escaped as well as angle brackets.
    assertEquals("<thread status=\"WARNING\" message=\"a &quot;b&quot; &lt;c&gt;\" />", log.toString());
  }

}

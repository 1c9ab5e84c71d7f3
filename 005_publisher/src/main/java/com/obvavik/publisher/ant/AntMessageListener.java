package com.obvavik.publisher.ant;

import com.obvavik.publisher.core.PublishThread;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Build listener to gather messages from the task
 * 
 */
public final class AntMessageListener implements BuildListener {

  /**
   * Where to send the captured messages to
   */
  private final PublishThread messageReceiver;

  /**
   * Minimum priority of messages to pass.
   * See Project.MSG_*
   */
  private final int messagePriority;

  /**
   * Create a default listener that sends messages to the receiver given, but
   * only messages up to Project.MSG_INFO will be pushed to it.
   * 
   * @param msgRec The receiver to pipe messages to
   */
  public AntMessageListener(PublishThread msgRec) {
    // INFO is 2, so DEBUG messages (4) are dropped by default.
    this(msgRec, Project.MSG_INFO);
  }

  /**
   * Create a default listener that sends messages to the receiver given, but
   * only messages up to a given priority level will be pushed.
   * 
   * @param receiver The receiver to pipe messages to
   * @param minPriority The minimum priority of messages to pass to receiver
   * @see Project
   */
  public AntMessageListener(PublishThread receiver, int minPriority) {
    this.messageReceiver = receiver;
    this.messagePriority = minPriority;
  }

  /**
   * Ignore
   */
  @Override
  public void buildFinished(BuildEvent event) {
    // ignore
  }

  /**
   * Ignore
   */
  @Override
  public void buildStarted(BuildEvent event) {
    // ignore
  }

  /**
   * Ignore
   */
  @Override
  public void taskFinished(BuildEvent event) {
    // ignore
  }

  /**
   * Ignore
   */
  @Override
  public void taskStarted(BuildEvent event) {
    // ignore
  }

  /**
   * Capture Target Start
   */
  @Override
  public void targetStarted(BuildEvent event) {
    filterAndPush(event, AntLogMessage.MessageType.TARGETSTART);
  }

  /**
   * Capture Target End
   */
  @Override
  public void targetFinished(BuildEvent event) {
    filterAndPush(event, AntLogMessage.MessageType.TARGETEND);
  }

  /**
   * Create an Ant message and push to the receiver
   * 
   * @param event The message sent
   * @param type The type to change the message to
   */
  private void filterAndPush(BuildEvent event, AntLogMessage.MessageType type) {
    // Higher values mean less urgent, so anything beyond the threshold is dropped.
    if (type.getPriority() > this.messagePriority)
      return;

    this.messageReceiver.pushAntLogMessage(new AntLogMessage(type, event.getMessage(),
        null, event.getTarget() == null ? null : event.getTarget().getName(), event.getTask() == null ? null : event
            .getTask().getTaskName()));
  }

  /**
   * Capture a message being sent by a task and store it
   */
  @Override
  public void messageLogged(BuildEvent event) {
    // First filter on the Ant priority, before any parsing work.
    if (event.getPriority() > this.messagePriority)
      return;

    if (event.getMessage() == null || event.getMessage().trim().isEmpty())
      return;

    // Do not log the message of an "input" task skipping because its property is set
    if (event.getTask() != null && event.getMessage() != null && "input".equals(event.getTask().getTaskName())
        && event.getMessage().startsWith("skipping input as property ")) {
      return;
    }

    AntLogMessage msg = new AntLogMessage(event);
    // Checked again because parsing can change the type, and getType is never null for messages
    // built from an event.
    if (msg.getType().getPriority() > this.messagePriority)
      return;
    this.messageReceiver.pushAntLogMessage(msg);
  }

}

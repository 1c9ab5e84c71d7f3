package com.obvavik.publisher.core;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.xml.XMLUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages the publish threads using a thread pool.
 */
public final class PublishManager {

  /**
   * Instance of PublishManager.
   */
  private static final PublishManager INSTANCE = new PublishManager();

  /**
   * Logger.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(PublishManager.class);

  /**
   * Thread Pool.
   */
  private final ExecutorService threadPool;

  /**
   * List of Threads
   */
  private final static PublishThreadList THREAD_LIST = new PublishThreadList();

  /**
   * Creates a new PublishManager.
   */
  private PublishManager() {
    // The constant 4 lies between MIN_PRIORITY and MAX_PRIORITY, so the clamp leaves it unchanged;
    // publish threads run just below normal priority (5).
    int priority = (int) Math.clamp(Math.round(4.0f), Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
    // Cached pool: every publish gets a thread, idle ones are reused, and no cap applies. Threads
    // are named ps-publish-1, ps-publish-2, and so on.
    this.threadPool = Executors.newCachedThreadPool(Thread.ofPlatform()
            .name("ps-publish-", 1)
            .priority(priority)
            .factory());
  }

  /**
   * @return Instance of the Publish Manager.
   */
  public static PublishManager getInstance() {
    return INSTANCE;
  }

  /**
   * Publish method for publishing a specific URI/Form/Group Folder/Upload.
   * 
   * @param id The ID of the Request.
   * @param script The script to run.
   * @param target The target to run within the script.
   * @param level The log level.
   * @param working Whether to download working directory..
   * @param properties The properties to pass to the Ant script.
   *
   * @throws AlreadyRunningException If the job is already running.
   */
  public synchronized void publish(String id, @Nullable File script, String target, String level,
      boolean working, Map<String, String> properties) throws AlreadyRunningException {
    // The script must be an existing regular file; a directory or missing path is rejected before
    // any key or thread is built.
    if (script == null || !script.exists() || !script.isFile()) {
      throw new IllegalArgumentException("Invalid publish script");
    }

    // The key identifies the published object rather than the request, so two requests for the
    // same object collide here even with different ids.
    String key = buildPublishKey(properties);

    // check there isn't a thread running for this object already
    PublishThread thread = THREAD_LIST.getWithKey(key);
    if (thread != null) {
      // remove it if it is completed already
      // Only an unfinished thread blocks the new publish; a finished one is dropped and replaced
      // below.
      if (!thread.isFinished()) {
        // build the exception to tell the user about the thread that is running
        String sb = thread.getMessages(true);
        MessagesParser handler = new MessagesParser();
        try {
          XMLUtils.parse(handler, new StringReader(sb), false);
        } catch (BerliozException ex) {
          LOGGER.error("Failed to parse publish job messages: {}", ex.getMessage(), ex);
          // With the messages unreadable, the exception carries no job id, status or message.
          throw new AlreadyRunningException(null, null, null);
        }

        throw new AlreadyRunningException(handler.jobid, handler.status, handler.lastMessage);
      } else {
        // we are done with this publish thread so remove existing one
        THREAD_LIST.removeWithKey(key);
      }
    }

    // The thread copies the properties, so later changes to the caller's map do not reach the
    // running job.
    PublishThread publishThread = new PublishThread(id, script, target, properties);
    publishThread.setLogLevel(level);
    publishThread.setDownloadWorking(working);

    // add this thread to the pool and start running!
    this.threadPool.execute(publishThread);

    // add the thread to our list of threads so that we know about the running threads
    THREAD_LIST.add(id, key, publishThread, getWorkingFolderRoot(properties));
  }

  /**
   * Cuts the ps-working path just after its ps-upload, ps-folder, ps-uri or ps-group segment, for
   * example ".../ps-folder/abc/x" becomes ".../ps-folder". Returns null when the property is
   * absent.
   */
  private @Nullable String getWorkingFolderRoot(Map<String, String> properties) {
    String root = properties.get("ps-working");
    return root == null ? null : root.replaceAll("((/|\\\\)ps-(upload|folder|uri|group))(/|\\\\).*?$", "$1");
  }

  /**
   * Matches the absolute path exactly against the stored roots, so a differently written path to
   * the same folder does not match.
   */
  public boolean isWorkingFolderInUse(File folder) {
    return THREAD_LIST.hasWorkingFolder(folder.getAbsolutePath());
  }

  /**
   * Cancel the given request
   * 
   * @param processID the ID of the request
   */
  public void cancel(String processID) {
    PublishThread thread = THREAD_LIST.getWithID(processID);
    if (thread != null) {
      thread.cancel();
    }
  }

  /**
   * Cancel the publishing thread matching the specified key
   *
   * @param properties the properties uniquely identifying the current publication
   */
  public void cancel(Map<String, String> properties) {
    PublishThread thread = THREAD_LIST.getWithKey(buildPublishKey(properties));
    if (thread != null) {
      thread.cancel();
    }
  }

  /**
   * Returns the messages for the requested IDs.
   * 
   * <p>This method does not remove the messages in the returned XML message.
   * 
   * @param processIDs The requested process IDs.
   * 
   * @return the messages received by each process.
   */
  public Map<String, StringBuffer> peek(@Nullable Collection<String> processIDs) {
    Map<String, StringBuffer> messageByThreadId = new HashMap<>();
    // A null or empty collection means every registered id. Ids with no thread get the "not
    // running" XML instead of being skipped.
    for (String id : processIDs == null || processIDs.isEmpty() ? THREAD_LIST.getIDs() : processIDs) {
      PublishThread thread = THREAD_LIST.getWithID(id);
      StringBuffer sb = thread == null ? notRunning(id) : new StringBuffer(thread.getMessages(true));
      messageByThreadId.put(id, sb);
    }
    return messageByThreadId;
  }

  /**
   * Returns the messages for the specified ID.
   * 
   * @param processID The processID.
   * @param removeIfCompleted If the thread is completed, remove it from the list
   * 
   * @return the messages received by each process.
   */
  public StringBuffer getProgressMessage(String processID, boolean removeIfCompleted) {
    PublishThread thread = THREAD_LIST.getWithID(processID);
    if (thread == null)
      return notRunning(processID);

    // Messages are read before any removal, so the final COMPLETE, CANCEL or FAIL entry is still
    // delivered on the call that drops the thread.
    String msg = thread.getMessages(false);

    // is finished
    if (removeIfCompleted && thread.isFinished()) {
      THREAD_LIST.removeWithID(processID);
    }
    return new StringBuffer(msg);
  }

  /**
   * Get progress messages for a given key
   *
   * @param props the properties uniquely identifying the current publication
   * @param removeIfCompleted If the thread is completed, remove it from the list
   * 
   * @return the messages received by each process.
   */
  public StringBuffer getProgressMessage(Map<String, String> props, boolean removeIfCompleted) {
    String key = buildPublishKey(props);
    PublishThread thread = THREAD_LIST.getWithKey(key);
    if (thread == null)
      return notRunning("");

    // Unlike the id variant, this removes first and reads the messages afterwards; the local
    // reference keeps the thread reachable.
    if (removeIfCompleted && thread.isFinished()) {
      THREAD_LIST.removeWithKey(key);
    }
    return new StringBuffer(thread.getMessages(false));
  }

  /**
   * Returns a default message when no progress can be found for the requested process.
   * 
   * @param processID The processID.
   * 
   * @return the XML message.
   */
  private static StringBuffer notRunning(String processID) {
    // Builds the same publish/status/message shape a running thread produces, so clients parse
    // both the same way.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("publish", true);
    xml.attribute("id", processID == null ? "" : processID);
    xml.element("title", "Publishing Action Not Running");
    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText("This publishing action is not currently running, this may be because the same object has been published again.");
    xml.closeElement(); // message
    xml.closeElement(); // publish
    return new StringBuffer(xml.toString());
  }

  /**
   * Builds a key unique for each single file.
   * 
   * @param properties The properties of the file being published.
   * @return string key
   */
  private static String buildPublishKey(Map<String, String> properties) {
    // Was published through a URI
    String uriPath = properties.get("ps-uriPath");
    // A ps-uriPath takes precedence over an upload path, which takes precedence over a group
    // folder. Missing parts are concatenated as the text "null" rather than rejected.
    if (uriPath != null) {
      return properties.get("ps-uriScheme") + "://" + properties.get("ps-uriHost") + ":"
          + properties.get("ps-uriPort") + uriPath;
    }

    // Was published through an upload
    String uploadPath = properties.get("ps-uploadPath");
    if (uploadPath != null) {
      return properties.get("ps-host") + ":" + properties.get("ps-port") + "/" + properties.get("ps-groupName") + "/.upload/"
          + properties.get("ps-username") + uploadPath;
    }

    // Was published from a group folder
    return "http://" + properties.get("ps-host") + ":" + properties.get("ps-port") + properties.get("ps-groupFolder")
        + ("schedule".equals(properties.get("source-type")) ? "#" + properties.get("target") : "");
  }

  /**
   * Generate a secure folder name based on the session ID.
   *
   * @param jsessionid the session identifier.
   *
   * @return the secure match.
   */
  public static String createSessionFolder(String jsessionid) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(jsessionid.getBytes(StandardCharsets.UTF_8));
      // A SHA-256 digest is 32 bytes, which Base64 encodes as 44 characters, ending in "="
      // padding.
      String hash = Base64.getEncoder().encodeToString(sha.digest());

      StringBuilder toreturn = new StringBuilder();
      String notAllowedInFolder = "/\\?%*:|<>$+=";
      int space = (int) ' ';
      int del = 127;

      for (int i = 0; i < hash.length(); i++) {
        char c = hash.charAt(i);
        // Of the Base64 alphabet this drops "/", "+" and "=", so the name uses only letters and
        // digits and is usually a little shorter than 44 characters.
        if (notAllowedInFolder.indexOf(c) == -1) {
          // Base64 output is already printable ASCII, so this range check removes nothing further.
          if (c > space && c < del) {
            toreturn.append(c);
          }
        }
      }

      return toreturn.toString();

    } catch (NoSuchAlgorithmException ex) {
      // SHA-256 is required on every Java platform, so this path is not expected to be reached.
      throw new IllegalStateException("Failed to create session folder", ex);
    }
  }

  /**
   * Handler for messages.
   */
  private final static class MessagesParser extends DefaultHandler {

    /**
     * The id
     */
    private @Nullable String jobid = null;

    /**
     * The status
     */
    private @Nullable String status = null;

    /**
     * The last message
     */
    private @Nullable String lastMessage = null;

    /**
     * StringBuilder for when reading the text in an element.
     */
    private @Nullable StringBuilder text = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Text is collected only inside status and message elements; for repeated message elements
      // the last one wins.
      if ("status".equals(localName) || "message".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("publish".equals(localName)) {
        this.jobid = attributes.getValue("id");
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("status".equals(localName) && this.text != null) {
        this.status = this.text.toString();
      } else if ("message".equals(localName) && this.text != null) {
        this.lastMessage = this.text.toString();
      }
      // Cleared at every end tag, so text outside status or message is never gathered.
      this.text = null;
    }
  }

}

package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.publisher.core.PublishManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the threads that load a loading zone, with default options or from an XML
 * specification ("xmlspec"):
 *
 * <pre>{@code
 * <load validate="true|false" createxrefs="…" index="…" overwrite="…" summary="…"
 *       overwrite-properties="…" manifest="…">
 *   <script file="path/in/zone.zip" [action="upload"] [target="…"]> <param name="x" value="…"/> </script>
 *   <workflow status="…" [priority] [assignedto] [due] [labels] [notify] [contenttype]>description</workflow>
 *   <notification [subject] [labels] [notify]>message</notification>
 * </load>
 * }</pre>
 *
 * <p>The options have the meaning of the request parameters of the same name. A script is the Ant
 * build file {@code document/<extension>/<action>/build.xml} of the group's template (or the
 * global or default template), run on the file given before it is registered; in a preview, the
 * action is by default "upload-preview" and nothing is registered.
 */
public final class LoadingThreadFactory {

  private LoadingThreadFactory() {
  }

  /**
   * @param username    the user loading the files
   * @param contributor whether the user is a contributor
   * @param group       the group to load into
   * @param zone        the loading zone
   * @return a loading thread with the default options
   */
  public static LoadingThread createDefault(String username, boolean contributor, Group group, LoadingZone zone) {
    return new LoadingThread(username, contributor, group, zone);
  }

  /**
   * @param xmlspec     the XML specification
   * @param username    the user loading the files
   * @param contributor whether the user is a contributor
   * @param group       the group to load into
   * @param sessionid   the ID of the user's session, if any
   * @param token       the user's access token, if any
   * @param zone        the loading zone
   * @return a loading thread with the options of the specification
   * @throws SAXException if the specification is invalid
   */
  public static LoadingThread createFromXMLRequest(InputStream xmlspec, String username, boolean contributor,
      Group group, @Nullable String sessionid, @Nullable String token, LoadingZone zone) throws SAXException {
    LoadingThread thread = new LoadingThread(username, contributor, group, zone);
    Spec spec = parse(xmlspec, "upload");
    Map<String, String> opts = spec.options;
    // Only options present in the spec change the thread; absent ones keep the constructor
    // defaults. Any value other than exactly "true" counts as false.
    if (opts.containsKey("validate")) thread.setValidateSchematron(isTrue(opts, "validate"));
    if (opts.containsKey("createxrefs")) thread.setCreateXRefs(isTrue(opts, "createxrefs"));
    if (opts.containsKey("index")) thread.setIndex(isTrue(opts, "index"));
    if (opts.containsKey("manifest")) thread.setCreateManifest(isTrue(opts, "manifest"));
    if (opts.containsKey("overwrite-properties")) thread.setOverwriteExistingProperties(isTrue(opts, "overwrite-properties"));
    // Either attribute alone is enough to set the behaviour: both true gives SUMMARY_ALWAYS,
    // overwrite alone OVERWRITE, summary alone SUMMARY_IF_NEEDED, otherwise FAIL, so
    // overwrite="false" alone sets FAIL.
    if (opts.containsKey("overwrite") || opts.containsKey("summary")) {
      boolean overwrite = isTrue(opts, "overwrite");
      boolean summary = isTrue(opts, "summary");
      thread.setOverwrite(overwrite && summary ? LoadingThread.OverwriteBehavior.SUMMARY_ALWAYS
          : overwrite ? LoadingThread.OverwriteBehavior.OVERWRITE
          : summary ? LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED : LoadingThread.OverwriteBehavior.FAIL);
    }
    // Scripts are added in the order of the spec.
    for (AntScript script : scripts(spec, thread, group, zone, sessionid, token)) thread.addAntScript(script);
    // With several workflow elements, the attributes of the last one are used and the texts of all
    // of them are joined.
    if (spec.workflow != null) thread.setWorkflow(workflow(spec.workflow, spec.workflowText.toString(), thread));
    if (spec.notification != null) {
      SendNotification notification = thread.getNotificationSender();
      Map<String, String> n = spec.notification;
      if (n.containsKey("subject")) notification.setSubject(n.get("subject"));
      if (n.containsKey("labels")) notification.setLabels(Strings.split(n.get("labels"), ','));
      if (n.containsKey("notify")) notification.setNotify(n.get("notify"));
      // A blank message leaves the sender's message unchanged; any other message is trimmed.
      if (!spec.notificationText.toString().isBlank()) notification.setMessage(spec.notificationText.toString().trim());
    }
    return thread;
  }

  /**
   * @param xmlspec   the XML specification, with at least one script
   * @param username  the user loading the files
   * @param group     the group to load into
   * @param sessionid the ID of the user's session, if any
   * @param token     the user's access token, if any
   * @param zone      the loading zone
   * @return a thread that runs the preview scripts of the specification and registers nothing
   * @throws SAXException if the specification is invalid
   */
  public static ProcessThread createPreviewFromXMLRequest(InputStream xmlspec, String username, Group group,
      @Nullable String sessionid, @Nullable String token, LoadingZone zone) throws SAXException {
    PreviewThread thread = new PreviewThread(username, group);
    // Scripts without an action attribute get "upload-preview", set while parsing.
    Spec spec = parse(xmlspec, "upload-preview");
    thread.scripts.addAll(scripts(spec, thread, group, zone, sessionid, token));
    // A spec without scripts never reads the zone, so this check runs after the empty list comes
    // back.
    if (thread.scripts.isEmpty()) throw new SAXException("A preview needs at least one script");
    return thread;
  }

  private static boolean isTrue(Map<String, String> options, String name) {
    // Case-sensitive: "TRUE", "yes" or an absent option give false.
    return "true".equals(options.get(name));
  }

  private static List<AntScript> scripts(Spec spec, ProcessThread thread, Group group, LoadingZone zone,
      @Nullable String sessionid, @Nullable String token) throws SAXException {
    List<AntScript> scripts = new ArrayList<>();
    // Without scripts, neither the zone nor the template is read.
    if (spec.scripts.isEmpty()) return scripts;
    try {
      // Reloaded so the lookup below sees the files on disk now.
      zone.loadExistingFiles();
    } catch (IOException ex) {
      throw new SAXException("Unable to read the loading zone: " + ex.getMessage(), ex);
    }
    TemplateFiles template = new TemplateFiles(GroupRule.getTemplate(group));
    // The session folders are keyed on the token first, then the session ID, then the username.
    String session = token != null ? token : sessionid != null ? sessionid : thread.getUsername();
    for (Map<String, String> s : spec.scripts) {
      // A missing file attribute gives "", which matches no path and fails below.
      String path = s.getOrDefault("file", "");
      // The path must name a regular file, not a folder; the first match is used.
      IncomingFile file = zone.getIncomingFiles().stream().filter(f -> f.getPath().equals(path) && f.getFile().isFile())
          .findFirst().orElseThrow(() -> new SAXException("No file '" + path + "' in the loading zone"));
      String name = file.getFile().getName();
      // The text after the last dot, lowercased: "Report.PDF" gives "pdf", and a name without a
      // dot gives the whole name, e.g. "README" gives "readme".
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
      // Never null: the parser always puts the default action.
      String action = s.get("action");
      // Word characters (plus '-' for the action) only, so neither value can add a separator or
      // dot to the template path below.
      if (!action.matches("[\\w-]+") || !extension.matches("\\w+"))
        throw new SAXException("Invalid script action '" + action + "' or file extension '" + extension + "'");
      File build = template.findFile("document/" + extension + "/" + action + "/build.xml");
      if (build == null) throw new SAXException("No " + action + " script for ." + extension + " files");
      Map<String, String> properties = new HashMap<>();
      for (Map.Entry<String, String> e : s.entrySet()) {
        // Only the param entries become Ant properties; file, action and target attributes are not
        // passed.
        if (e.getKey().startsWith("ps-param-")) properties.put(e.getKey(), e.getValue());
      }
      // Each script gets its own session folder.
      String folder = PublishManager.createSessionFolder(session);
      properties.put("ps-sessionfolder", folder);
      properties.put("ps-session", new File(Settings.getContextPath(), "WEB-INF/state/publish/session/" + folder).getAbsolutePath());
      // The target is null when the attribute is absent.
      scripts.add(new AntScript(thread, zone, file, build, s.get("target"), properties));
    }
    return scripts;
  }

  private static AddWorkflow workflow(Map<String, String> w, String text, LoadingThread thread) throws SAXException {
    AddWorkflow workflow = new AddWorkflow(thread);
    String status = w.get("status");
    // A missing or empty status fails the whole spec.
    if (Strings.isEmpty(status)) throw new SAXException("A workflow needs a status");
    workflow.setStatus(status);
    workflow.setPriority(w.get("priority"));
    String assign = w.get("assignedto");
    if (assign != null) {
      // Up to 18 digits always fit in a long (999,999,999,999,999,999 <
      // 9,223,372,036,854,775,807), so parseLong cannot overflow; an empty value is passed as 0.
      if (!assign.isEmpty() && (!Strings.isDigits(assign) || assign.length() > 18)) throw new SAXException("Invalid assignedto: " + assign);
      workflow.setAssignTo(assign.isEmpty() ? 0L : Long.parseLong(assign));
    }
    String due = w.get("due");
    try {
      // Absent leaves the due date unset; empty gives the epoch, new Date(0).
      if (due != null) workflow.setDueDate(due.isEmpty() ? new java.util.Date(0) : XLinkRule.parseDueDate(due));
    } catch (ParseException ex) {
      throw new SAXException("Invalid due date: " + ex.getMessage(), ex);
    }
    String contenttype = w.getOrDefault("contenttype", "text/plain");
    if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml"))
      throw new SAXException("The only content types allowed are: text/plain, application/xhtml+xml");
    try {
      // A blank description is passed as null, otherwise trimmed, and the validated result is
      // stored.
      workflow.setDescription(XLinkRule.validateContent(contenttype, text.isBlank() ? null : text.trim()));
    } catch (FoundationException ex) {
      throw new SAXException("Invalid description: " + ex.getMessage(), ex);
    }
    workflow.setContentType(contenttype);
    if (w.containsKey("labels")) workflow.setLabels(Strings.split(w.get("labels"), ','));
    workflow.setNotification(Notify.fromString(w.get("notify")));
    return workflow;
  }

  private static Spec parse(InputStream xmlspec, String defaultAction) throws SAXException {
    Spec spec = new Spec(defaultAction);
    try {
      XMLHelpers.parse(xmlspec, spec);
    } catch (FoundationException ex) {
      throw new SAXException(ex.getMessage(), ex);
    }
    // Reached when the parser reported no element at all.
    if (!spec.root) throw new SAXException("The root element must be 'load'");
    return spec;
  }

  /** @return the attributes as a map */
  private static Map<String, String> map(Attributes atts) {
    Map<String, String> map = new HashMap<>();
    // Keyed on local names; with two attributes of the same local name, the last wins.
    for (int i = 0; i < atts.getLength(); i++) map.put(atts.getLocalName(i), atts.getValue(i));
    return map;
  }

  /** The content of an XML specification. */
  private static final class Spec extends DefaultHandler {
    private final String defaultAction;
    private boolean root = false;
    private Map<String, String> options = new HashMap<>();
    private final List<Map<String, String>> scripts = new ArrayList<>();
    private @Nullable Map<String, String> workflow = null;
    private final StringBuilder workflowText = new StringBuilder();
    private @Nullable Map<String, String> notification = null;
    private final StringBuilder notificationText = new StringBuilder();
    /**
     * The builder of the workflow or notification being read, null elsewhere.
     */
    private @Nullable StringBuilder text = null;

    Spec(String defaultAction) {
      this.defaultAction = defaultAction;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // The first element must be load, and its attributes become the options.
      if (!this.root) {
        if (!"load".equals(localName)) throw new SAXException("The root element must be 'load'");
        this.root = true;
        this.options = map(atts);
      } else if ("script".equals(localName)) {
        Map<String, String> script = map(atts);
        // The default is set here, so a preview and a load differ only in the action passed to
        // parse.
        script.putIfAbsent("action", this.defaultAction);
        this.scripts.add(script);
      } else if ("param".equals(localName) && !this.scripts.isEmpty() && atts.getValue("name") != null) {
        // The prefix keeps params apart from the script attributes; a missing or empty value
        // becomes "".
        this.scripts.getLast().put("ps-param-" + atts.getValue("name"), Strings.isEmpty(atts.getValue("value")) ? "" : atts.getValue("value"));
      } else if ("workflow".equals(localName)) {
        // A repeated workflow replaces the attributes but appends to the same text.
        this.workflow = map(atts);
        this.text = this.workflowText;
      } else if ("notification".equals(localName)) {
        this.notification = map(atts);
        this.text = this.notificationText;
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      // Text inside nested elements of a workflow or notification is kept until the element itself
      // closes.
      if ("workflow".equals(localName) || "notification".equals(localName)) this.text = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX may deliver one text node in several chunks, so they are appended.
      if (this.text != null) this.text.append(ch, start, length);
    }
  }

  /**
   * Runs the preview scripts of a loading zone; registers nothing.
   */
  private static final class PreviewThread extends ProcessThread {

    private final List<AntScript> scripts = new ArrayList<>();

    /**
     * Volatile so that cancel and the status output, run from other threads, see the running
     * script.
     */
    private volatile @Nullable AntScript current = null;

    PreviewThread(String username, Group group) {
      super(username, "Preview", group);
    }

    @Override
    public void process() {
      for (AntScript script : this.scripts) {
        // Checked before each script, so a failed or cancelled preview stops without completing.
        if (wasCancelled() || hasError()) return;
        this.current = script;
        script.run();
      }
      this.current = null;
      // For example "Preview of 1 file completed" or "Preview of 3 files completed".
      complete("Preview of " + this.scripts.size() + " file" + (this.scripts.size() == 1 ? "" : "s") + " completed");
    }

    @Override
    public void cancel() {
      // The flag is set first, so the loop starts no further script; then the running one is
      // stopped.
      super.cancel();
      AntScript script = this.current;
      if (script != null) script.cancel();
    }

    @Override
    protected void writeThreadElements(OutputPrinter out) {
      // Read once, as the field may become null between a check and the call.
      AntScript script = this.current;
      if (script != null) script.print(out);
    }
  }
}

package com.obvavik.publisher.remote;

import com.obvavik.base.document.PSMLFiles;
import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.publisher.core.PublishManager;
import com.obvavik.publisher.exceptions.AlreadyRunningException;
import com.obvavik.publisher.utils.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The Publisher servlet handles publication requests.
 *
 */
public final class Publisher extends HttpServlet {

  /**
   * As required
   */
  private static final long serialVersionUID = 5612132203587891761L;

  /**
   * Webapp folder
   */
  private @Nullable File webapp = null;

  /**
   * Called before the servlet engine handles a request.
   */
  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    // A separator is appended when the real path lacks a trailing one.
    String ctx = getServletContext().getRealPath("/");
    if (!ctx.endsWith(File.separator))
      ctx += File.separatorChar;
    this.webapp = new File(ctx);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // POST requests are handled exactly like GET requests.
    doGet(req, res);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    HttpWebRequest wreq = new HttpWebRequest(req, res);
    // The action parameter is required, so a missing value sets hasError and nothing more is
    // written here.
    String action = wreq.getParameter("action", true);
    if (wreq.hasError())
      return;

    if (action == null)
      return;

    // The body is buffered so the error branches can call sendError before any of it reaches the
    // response.
    Writer sout = new StringWriter();
    try {
      // Check progress
      if ("check".equals(action)) {
        // With no ps-processId, progress is looked up by the request's prefixed parameters
        // instead.
        String processID = wreq.getParameter("ps-processId");
        if (processID != null)
          progress(PublishManager.getInstance().getProgressMessage(processID, true), sout);
        else
          progress(PublishManager.getInstance().getProgressMessage(buildProperties(req, false), true), sout);

        // Peek at the output of processes
      } else if ("peek".equals(action)) {
        peek(req, sout);

        // start publication
      } else if ("publish".equals(action)) {
        publish(wreq, sout);

        // Cancel publication
      } else if ("cancel".equals(action)) {
        cancel(req, sout);

        // Error invalid action
      } else {
        String msg = "Invalid action parameter specified";
        ServletUtils.writeError(String.valueOf(System.currentTimeMillis()), "Invalid Action", msg, null, sout);
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
      }
    } catch (IOException e) {
      // Falls back to the exception's class name when its message is null.
      String msg = "An error occurred when running the action " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage());
      ServletUtils.writeError(String.valueOf(System.currentTimeMillis()), "Unknown Error", msg, buildProperties(req, false), e, sout);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);

    } finally {
      sout.close();
    }

    res.setContentType("application/xml; charset=UTF-8");
    res.setCharacterEncoding("utf-8");
    PrintWriter out = res.getWriter();
    out.append(sout.toString());
    out.close();
  }

  private void publish(HttpWebRequest wreq, Writer resout) throws IOException {

    String target = wreq.getParameter("target", true);
    String processID = wreq.getParameter("ps-processId");

    // These are probably required to find the scripts to run
    String project = wreq.getParameter("source-projectname");
    String source = wreq.getParameter("source-type");
    // ps-uploadExtension is used only when ps-uriExtension is absent.
    String extension = wreq.getParameter("ps-uriExtension", wreq.getParameter("ps-uploadExtension"));
    String action = wreq.getParameter("source-actiontype");
    String doctype = wreq.getParameter("source-documenttype");
    String urltype = wreq.getParameter("source-urltype");
    String logLevel = wreq.getParameter("log-level");
    // Only the exact value "true" enables it.
    boolean downloadWorking = "true".equals(wreq.getParameter("download-working"));

    // An error occurred
    if (wreq.hasError())
      return;

    // Search for new publish script
    File publishScript = getPublishScriptNew(project, source, extension, doctype, urltype, action);

    // if nothing was found and we're uploading content then let's try and find the upload-preview script
    if (!publishScript.exists() && "upload".equals(action)) {
      // An upload with no upload script falls back to the upload-preview script under the same
      // path.
      File previewScript = getPublishScriptNew(project, source, extension, doctype, urltype, "upload-preview");
      if (previewScript.exists())
        publishScript = previewScript;
    }

    // A missing script is reported in the response body, and the HTTP status is left unchanged.
    if (!publishScript.exists()) {
      ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script " + Files.path(this.webapp, publishScript) + " was not found",
          buildProperties(wreq.request(), false), resout);
      return;
    }

    /** Publish Using the PublishManager */
    try {
      // Only this call builds the full property set, with working folders, engine URL and template
      // configs.
      PublishManager.getInstance().publish(processID, publishScript, target, logLevel, downloadWorking, buildProperties(wreq.request(), true));
    }
    // If a process with the same ID already exists also produce an error
    catch (AlreadyRunningException ex) {
      // A clash with a running process is reported in place of the progress message.
      ServletUtils.alreadyRunning(processID, ex, buildProperties(wreq.request(), false), resout);
      return;
    }

    // write result
    progress(PublishManager.getInstance().getProgressMessage(processID, true), resout);
  }

  /**
   * Build the properties map
   *
   * @param req the request
   * @param forPublish whether to add the properties needed to run a publication
   * @return the properties map
   * @throws IOException an IO error when building the properties occurred.
   */
  private Map<String, String> buildProperties(HttpServletRequest req, boolean forPublish) throws IOException {
    Map<String, String> properties = new HashMap<>();

    // Extract request params with specific prefixes
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String name = pns.nextElement();
      // Only ps-*, target*, style-* and source-type parameters are copied. style-* names gain a
      // ps- prefix, so style-x becomes ps-style-x.
      if (name.startsWith("ps-") || name.startsWith("target") || name.startsWith("style-") || "source-type".equals(name)) {
        String value = req.getParameter(name);
        if (name.startsWith("style-")) {
          properties.put("ps-" + name, value);
        } else {
          properties.put(name, value);
        }
      }
    }

    // Check if we only need to collect parameters
    if (!forPublish) return properties;

    // Customizing the ANT properties for the current publication //
    if (properties.containsKey("ps-groupTemplate"))
      properties.put("ps-style-owner", properties.get("ps-groupTemplate"));
    // A ps-groupTemplate value overwrites any ps-style-owner built from a style-owner parameter
    // above.
    if (properties.containsKey("ps-globalTemplate"))
      properties.put("ps-customFolder", properties.get("ps-globalTemplate"));

    // All working folders sit under WEB-INF/state/publish/working in the context path, stored as
    // canonical paths.
    File publishRoot = new File(Settings.getContextPath(), "/WEB-INF/state/publish");
    File workingRoot = new File(publishRoot, "working");
    properties.put("ps-working", new File(workingRoot, buildWorkingFolder(req)).getCanonicalPath());
    properties.put("ps-workingRoot", workingRoot.getCanonicalPath());
    properties.put("ps-webRoot", publishRoot.getCanonicalPath());

    // Publish engine URL
    properties.put("ps-engineUrl", GlobalSettings.get("webSiteScheme") + "://" + GlobalSettings.getWebsiteAddress() + ":" + GlobalSettings.get("webSitePort")
        + GlobalSettings.getSitePrefix() + "/publish");

    // Add the session folder //
    String jsessionid = properties.get("ps-jsessionid");
    String userToken = properties.get("ps-userToken");
    String username = properties.get("ps-username");

    // Session folder precedence is user token, then session ID, then username. With none of them,
    // no ps-sessionfolder is set.
    if (userToken != null)
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(userToken));
    else if (jsessionid != null)
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(jsessionid));

    // Fall back to the username when neither user token nor session ID is available
    else if (username != null)
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(username));

    // Look for publication and word export config files within the templates
    String groupTemplate = properties.get("ps-groupTemplate");
    String pubType = properties.get("ps-uriPublicationType");
    String userId = properties.get("ps-userId");

    // Template configs are looked up only when group template, publication type and user ID are
    // all non-empty.
    if (!Strings.isEmpty(groupTemplate) && !Strings.isEmpty(pubType) && !Strings.isEmpty(userId)) {
      String globalTemplate = properties.get("ps-globalTemplate");

      File pubConfig = getPublicationConfig(groupTemplate, globalTemplate, pubType);
      File wordExportConfig = getWordExportConfig(groupTemplate, globalTemplate, pubType, userId);
      File wordExportTemplate = getWordExportTemplate(groupTemplate, globalTemplate, pubType, userId);

      if (pubConfig != null)
        properties.put("ps-uriPublicationConfig", pubConfig.getCanonicalPath());
      if (wordExportConfig != null)
        properties.put("ps-uriWordExportConfig", wordExportConfig.getCanonicalPath());
      if (wordExportTemplate != null)
        properties.put("ps-uriWordExportTemplate", wordExportTemplate.getCanonicalPath());
    }

    return properties;
  }

  /**
   * Builds the working folder path relative to the working root from the content path, upload path
   * or group folder.
   */
  private String buildWorkingFolder(HttpServletRequest req) {
    // Use Content Item working Folder
    String uripath = req.getParameter("ps-uriPath");
    String uploadPath = req.getParameter("ps-uploadPath");
    boolean isFolder = "folder".equals(req.getParameter("uri-type"));
    String pshost = req.getParameter("ps-host");
    pshost = pshost == null ? "" : pshost;

    String work;
    if (uripath != null) {
      String host = req.getParameter("ps-uriHost");
      // For example, host "h", path "/a/b.psml" and a non-folder URI give "h/a/b.psml/ps-uri".
      work = (host == null ? pshost : host) + uripath + (isFolder ? "/ps-folder" : "/ps-uri");
    } else if (uploadPath != null) {
      // A slash is inserted only when uploadPath lacks a leading one, so "docs" and "/docs" give
      // the same path.
      work = pshost + "/ps-users/" + req.getParameter("ps-username") + (uploadPath.startsWith("/") ? "" : "/") + uploadPath + "/ps-upload";
    } else {
      String gpfolder = req.getParameter("ps-groupFolder");
      work = pshost + (gpfolder == null ? "" : gpfolder) + "/ps-group";
    }
    // Every ".." becomes "_", e.g. "a/../b" becomes "a/_/b".
    return work.replace("..", "_");
  }

  /**
   * Cancels the publish process identified by ps-processId from the request.
   *
   * @param req The HTTP request.
   * @param out The result of the request.
   * @throws IOException An IO error occured when writing the result.
   */
  private void cancel(HttpServletRequest req, Writer out) throws IOException {
    // The processID if it is a publication
    XMLWriter xml;
    String processID = req.getParameter("ps-processId");
    PublishManager manager = PublishManager.getInstance();
    // If we have a process ID then we have a preview
    if (processID != null) {
      // Cancels first, then peeks so the response shows the process output after cancellation.
      manager.cancel(processID);
      Map<String, StringBuffer> msgs = manager.peek(Collections.singleton(processID));
      xml = new XMLWriterImpl(out);
      xml.openElement("cancel");
      xml.writeXML(msgs.get(processID).toString());
      xml.closeElement();
      // If not we have a publication
    } else {
      Map<String, String> props = buildProperties(req, false);
      manager.cancel(props);
      // write result
      progress(manager.getProgressMessage(props, true), out);
    }

  }

  /**
   * Search for the configuration file depending on:
   * 1- UriPublicationType in the group template
   * 2- If not found, then UriPublicationType in the global template
   * 3- If not found, then the default configuration file from the default template
   *
   * @param groupTemplate the group template
   * @param globalTemplate the global template
   * @param type the URIPublicationType
   * @return the file object or null if not found
   */
  public @Nullable File getPublicationConfig(String groupTemplate, @Nullable String globalTemplate, String type) {
    File config = PSMLFiles.findPublicationConfigFile(groupTemplate, type);
    if (config == null && !Strings.isEmpty(globalTemplate))
      config = PSMLFiles.findPublicationConfigFile(globalTemplate, type);
    if (config == null)
      config = PSMLFiles.findPublicationConfigFile("default", "default");
    return config;
  }

  /**
   * Search for the configuration file depending on:
   * 1- UserID in the group template
   * 2- If not found and a global template is given, then UriPublicationType in the group template
   * 3- If not found and a global template is given, then UriPublicationType in the global template
   * 4- If not found, then the default configuration file from the default template
   *
   * @param groupTemplate  the group template
   * @param globalTemplate the global template
   * @param type           the URIPublicationType
   * @param userId         the ID of the user
   * @return the file object or null if not found
   */
  public @Nullable File getWordExportConfig(String groupTemplate, @Nullable String globalTemplate, String type, String userId) {
    File config = PSMLFiles.findWordExportConfigFile(groupTemplate, null, userId);
    if (config == null && !Strings.isEmpty(globalTemplate))
      config = PSMLFiles.findWordExportConfigFile(groupTemplate, type, null);
    if (config == null && !Strings.isEmpty(globalTemplate))
      config = PSMLFiles.findWordExportConfigFile(globalTemplate, type, null);
    if (config == null)
      config = PSMLFiles.findWordExportConfigFile("default", "default", null);
    return config;
  }

  /**
   * Uses the same search order as getWordExportConfig, but for the Word export template file.
   */
  public @Nullable File getWordExportTemplate(String groupTemplate, @Nullable String globalTemplate, String type, String userId) {
    File config = PSMLFiles.findWordExportTemplateFile(groupTemplate, null, userId);
    if (config == null && !Strings.isEmpty(globalTemplate))
      config = PSMLFiles.findWordExportTemplateFile(groupTemplate, type, null);
    if (config == null && !Strings.isEmpty(globalTemplate))
      config = PSMLFiles.findWordExportTemplateFile(globalTemplate, type, null);
    if (config == null)
      config = PSMLFiles.findWordExportTemplateFile("default", "default", null);
    return config;
  }

  /**
   * Peeks at the output of the given processes.
   *
   * @param req the HTTP request.
   * @param out the result
   */
  private void peek(HttpServletRequest req, Writer out) throws IOException {
    String[] processIDs = req.getParameterValues("ps-processId");
    // An absent or empty ps-processId list is passed on as null rather than an empty list.
    Map<String, StringBuffer> msgs = PublishManager.getInstance().peek(processIDs == null || processIDs.length == 0 ? null : Arrays.asList(processIDs));

    // write the whole thing in XML
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("peeks", true);
    // Each process's buffered output is written as raw XML inside the peeks element.
    for (StringBuffer value : msgs.values()) {
      xml.writeXML(value.toString());
    }
    xml.closeElement();
  }

  /**
   * Update the xml with the contents of the messages.
   *
   * @param sb  the builder of messages for the progress.
   * @param out where to write the messages.
   * @throws IOException if there is an error writing
   */
  private void progress(StringBuffer sb, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check");
    xml.writeXML(sb.toString());
    xml.closeElement();
  }

  /**
   * Returns the <code>File</code> for the publish script.
   *
   * @param project  Name of the project.
   * @param source   Source type.
   * @param extension  File extension.
   * @param doctype  Document type.
   * @param urltype  URL type.
   * @param action   The script action type.
   *
   * @return the publish script.
   */
  private File getPublishScriptNew(String project, String source, String extension, String doctype, String urltype, String action) throws IOException {
    // The "default" project uses WEB-INF/template. Every other project uses
    // WEB-INF/config/template.
    File templates = new File(this.webapp,
        "WEB-INF" + ("default".equals(project) ? "" : File.separator + "config") + File.separator + "template");
    String scriptPath;
    // For schedule build tasks
    if ("schedule".equals(source)) {
      // Schedule tasks ignore extension, document type, URL type and action.
      scriptPath = project + File.separator + source + File.separator + "build.xml";
      // For any other build tasks
    } else {
      // The source segment is dropped when a document type is given. The extension is used only
      // for source "document". For example, project "p", source "document", extension "DOCX" and
      // action "publish" give "p/document/docx/publish/build.xml". Source "url" with no URL type
      // gives "p/url/default/publish/build.xml".
      scriptPath = project + File.separator
          + (Strings.isEmpty(doctype) ? source + File.separator : "")
          + ("url".equals(source) || !"document".equals(source) || Strings.isEmpty(extension) ? "" : extension.toLowerCase() + File.separator)
          + (Strings.isEmpty(doctype) ? "" : doctype + File.separator)
          + (Strings.isEmpty(urltype) ? "url".equals(source) ? "default" + File.separator : "" : urltype + File.separator)
          + action + File.separator + "build.xml";
    }
    return Files.descendantFile(templates, scriptPath);
  }

}

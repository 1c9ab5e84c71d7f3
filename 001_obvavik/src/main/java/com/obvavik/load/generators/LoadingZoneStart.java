/*
 * Starts a loading process that takes files from a member's loading zone and loads them into a
 * destination folder of the group. Both getPermissionCheck and process resolve the destination
 * through destinationURL. The permission check passes no response, so a bad destination there only
 * yields NoCheck, and process then reports the error. process validates the upload ID and builds
 * the LoadingZone. It creates either a preview thread from the xmlspec or a live LoadingThread,
 * which is configured with defaults and then with request parameters. The thread is handed to the
 * ProcessManager, and the response describes it with status ACCEPTED.
 */
package com.obvavik.load.generators;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.AddWorkflow;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.load.SendNotification;
import com.obvavik.uri.URIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.ParseException;

import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

@Requires(group = true, member = true)
public final class LoadingZoneStart implements Generator, SingleCheck {

  /**
   * A boolean parameter counts as true only when it is exactly "true"; "TRUE" or "1" read as
   * false.
   */
  private static final String TRUE = "true";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // With no response passed, resolution errors are not written here; a null URL falls back to
    // NoCheck, and process reports the error on its own call.
    URL u = destinationURL(req, null);
    if (u == null) return new NoCheck();
    // The member must be viewable, and the destination URL's string form must be editable in the
    // request's group.
    return new ViewMemberCheck(req.getMember(),
            new EditURICheck(req.getGroup(), u.toString()));
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Member member = req.getMember();
    Group group = req.getGroup();
    assert group != null && member != null;

    String uploadid = req.getParameter(StandardParameters.uploadid);
    // The upload ID is optional; when it is absent the LoadingZone is built with null and the zone
    // is kept after loading.
    if (uploadid != null && !LoadingZone.isValidUploadID(uploadid)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid uploadid");
      return;
    }

    // find destination, may send a response
    URL u = destinationURL(req, res);
    // A null result means destinationURL has already written the error into the response.
    if (u == null) return;

    LoadingZone zone = new LoadingZone(
            group.getName(), group.getOwnerDirectory(),
            member.getId(), uploadid);

    // build thread
    String xmlspec = req.getParameter(StandardParameters.xmlspec);
    String token = SecurityUtils.getUserToken(req.getHttpServletRequest());
    String sessionid = SecurityUtils.getPublisherSessionID(req);
    ProcessThread thread;
    try {
      // Preview mode needs an xmlspec and skips the destination, sync, malware and parameter
      // settings given to live threads.
      if ("preview".equals(req.getParameter(StandardParameters.mode))) {
        if (xmlspec == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "An xmlspec is required for mode=preview");
          return;
        }
        // The xmlspec parameter is passed to the factory as UTF-8 bytes to be parsed as XML.
        InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
        thread = LoadingThreadFactory.createPreviewFromXMLRequest(in, member.getUsername(), group, sessionid, token, zone);
      } else {
        LoadingThread lthread;
        if (xmlspec == null) {
          lthread = LoadingThreadFactory.createDefault(member.getUsername(), true, group, zone);
        } else {
          InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
          lthread = LoadingThreadFactory.createFromXMLRequest(in, member.getUsername(), true, group, sessionid, token, zone);
        }
        // set behaviour for live thread
        lthread.setRemoveLoadingZone(uploadid != null);
        lthread.setGroupowner(group.getOwnerDirectory());
        lthread.setDestination(u);
        lthread.setMalwareScan(SecurityUtils.isMalwareScan(req.getHttpServletRequest()));
        lthread.setSyncFolder(req.getParameter(StandardParameters.sync, false));
        // override with request parameters?
        if (!overrideWithParameters(req, res, lthread)) {
          return;
        }
        thread = lthread;
      }
    } catch (SAXException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid xmlspec: " + ex.getLocalizedMessage());
      return;
    }

    // give to process manager
    ProcessManager manager = ProcessManager.getInstance();
    // The response is written only after the thread has been handed to the manager.
    manager.start(thread);
    // write response
    UniversalPrinter printer = res.getUniversalWriter();
    printer.startObject("load-start");
    printer.write(thread);
    printer.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Applies each optional request parameter only when it is present, so absent ones keep the
   * factory's or xmlspec's values. Returns false after setting a BAD_REQUEST error for an invalid
   * status, priority, assignee, due date, content type or description.
   */
  private boolean overrideWithParameters(GeneratorRequest req, GeneratorResponse res, LoadingThread lthread) {
    // validate
    String validate = req.getParameter(StandardParameters.validate);
    if (validate != null) {
      lthread.setValidateSchematron(TRUE.equals(validate));
    }

    // createxrefs
    String createxrefs = req.getParameter(StandardParameters.createxrefs);
    if (createxrefs != null) {
      lthread.setCreateXRefs(TRUE.equals(createxrefs));
    }

    // index
    String index = req.getParameter(StandardParameters.index);
    if (index != null) {
      lthread.setIndex(TRUE.equals(index));
    }

    // overwrite
    String summary = req.getParameter(StandardParameters.summary);
    String overwrite = req.getParameter(StandardParameters.overwrite);
    // overwrite=true with summary=true gives SUMMARY_ALWAYS, and overwrite=true alone gives
    // OVERWRITE. summary=true without overwrite=true gives SUMMARY_IF_NEEDED. Any other present
    // combination, such as overwrite=false alone, gives FAIL.
    if (overwrite != null || summary != null) {
      lthread.setOverwrite(
              TRUE.equals(overwrite) && TRUE.equals(summary) ? LoadingThread.OverwriteBehavior.SUMMARY_ALWAYS :
                      TRUE.equals(overwrite) ? LoadingThread.OverwriteBehavior.OVERWRITE :
                              TRUE.equals(summary) ? LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED :
                                      LoadingThread.OverwriteBehavior.FAIL);
    }

    String overwrite_properties = req.getParameter(StandardParameters.overwrite_properties);
    if (overwrite_properties != null) {
      lthread.setOverwriteExistingProperties(TRUE.equals(overwrite_properties));
    }

    // check values
    String status = req.getParameter(StandardParameters.status);
    String priority = req.getParameter(StandardParameters.priority);
    // Status and priority are checked before either is used, and the helpers write the error
    // response when they fail.
    if (!URIUtils.checkStatus(res, status))
      return false;
    if (!URIUtils.checkPriority(res, priority))
      return false;

    // workflow
    if (status != null) {
      // An empty status turns workflows off, while an absent status leaves the thread's workflow
      // unchanged.
      if (status.isEmpty()) { // disable workflows
        lthread.setWorkflow(null);
      } else {
        AddWorkflow workflow = new AddWorkflow(lthread);
        workflow.setStatus(status);
        workflow.setPriority(priority);

        // workflow assign, due, description
        String assign = req.getParameter(StandardParameters.assignedto);
        // An empty assignedto becomes 0; any other value must be all digits, so "-5" or "12a" is
        // rejected.
        if ("".equals(assign)) {
          workflow.setAssignTo(0L);
        } else if (assign != null) {
          // ensure valid number
          if (!Strings.isDigits(assign)) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid assignedto");
            return false;
          }
          workflow.setAssignTo(Long.parseLong(assign));
        }

        String due = req.getParameter(StandardParameters.due);
        // An empty due parameter becomes the epoch date, Date(0); any other value must parse as a
        // due date.
        if ("".equals(due))
          workflow.setDueDate(new Date(0));
        else if (due != null) {
          try {
            workflow.setDueDate(XLinkRule.parseDueDate(due));
          } catch (ParseException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid due date: " + ex.getMessage());
            return false;
          }
        }

        String description = req.getParameter(StandardParameters.description);
        // The content type defaults to text/plain and is limited to text/plain or
        // application/xhtml+xml.
        String contenttype = req.getParameter(StandardParameters.workflow_contenttype, "text/plain");
        if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml")) {
          res.setError(GeneratorStatus.BAD_REQUEST, "The only content types allowed are: text/plain, application/xhtml+xml");
          return false;
        }
        try {
          // The description is replaced by the validated content for the chosen type.
          description = XLinkRule.validateContent(contenttype, description);
        } catch (FoundationException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid description: " + ex.getMessage());
          return false;
        }
        workflow.setDescription(description);

        workflow.setContentType(contenttype);
        String labels = req.getParameter(StandardParameters.workflow_labels);
        // Labels are given as one comma-separated value, for example "a,b" becomes two labels.
        if (labels != null)
          workflow.setLabels(Strings.split(labels, ','));

        // notify
        workflow.setNotification(Notify.fromString(req.getParameter(StandardParameters.workflow_notify)));

        lthread.setWorkflow(workflow);
      }
    }

    // Notification settings apply whether or not a workflow was configured.
    SendNotification notification = lthread.getNotificationSender();
    String notify_subject = req.getParameter(StandardParameters.notification_subject);
    if (notify_subject != null) {
      notification.setSubject(notify_subject);
    }
    String notify_content = req.getParameter(StandardParameters.notification_content);
    if (notify_content != null) {
      notification.setMessage(notify_content);
    }
    String notify_labels = req.getParameter(StandardParameters.notification_labels);
    if (notify_labels != null) {
      notification.setLabels(Strings.split(notify_labels, ','));
    }
    String notify = req.getParameter(StandardParameters.notify);
    if (notify != null) {
      notification.setNotify(notify);
    }
    // Reaching here means every supplied parameter was valid and has been applied to the thread.
    return true;
  }


  /**
   * @return The destination URL based on GeneratorRequest parameters,
   * or null if an error, in which it handles the generator response.
   */
  private @Nullable URL destinationURL(GeneratorRequest req, @Nullable GeneratorResponse res) throws DatabaseException {
    // determine destination URL
    String url = req.getParameter(StandardParameters.url);
    // The url parameter takes precedence; folder is used, relative to the default group URI, only
    // when url is absent.
    String folder = req.getParameter(StandardParameters.folder, "");

    if (url != null) {
      // use decoded URL as entered
      url = URLDecoder.decode(url, StandardCharsets.UTF_8);
      // encode the non-host parts of the destination URL using non-folder character rules
      int schemeEnd = url.indexOf("://");
      // Only the part from the first slash after "://" is re-encoded, so scheme, host and port
      // stay as given; a URL without "://" or without a path is left as decoded.
      if (schemeEnd > 0) {
        int pathStart = url.indexOf('/', schemeEnd + 3);
        if (pathStart > 0) {
          url = url.substring(0, pathStart)
                  + RuleUtils.replaceNonFolderCharsKeepSlashes(url.substring(pathStart));
        }
      }
    } else {
      // use the default group URI with the folder parameter
      GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      // The response is optional, so the permission check can call this without writing an error.
      if (guri == null) {
        if (res != null) {
          res.setError(GeneratorStatus.SERVER_ERROR, "There is no default Group URI in the group.");
        }
        return null;
      }
      // drop optional leading slash
      folder = RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folder, StandardCharsets.UTF_8));
      // Every leading slash is stripped, so "//x/y" becomes "x/y" before it is joined to the group
      // URI with one slash.
      while (folder.startsWith("/"))
        folder = folder.substring(1);
      url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + "/" + folder;
    }

    // drop optional trailing slash
    while (url.endsWith("/"))
      url = url.substring(0, url.length() - 1);

    // compute URL
    try {
      // computeURL builds the final URL with the request's database, and a malformed result
      // becomes a BAD_REQUEST when a response is given.
      return URIRule.computeURL(url, req.getDatabase());
    } catch (MalformedURLException ex) {
      if (res != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid destination url: " + ex.getMessage());
      }
    }
    return null;
  }


}

/*
 * Turns domain objects into a stream of nested objects, collections and fields on a wrapped
 * OutputPrinter. The printer is chosen in newWriter as XML, JSON or CSV, so the same writer
 * methods give any of those formats. The generic start, end and field calls go straight to that
 * printer. The domain writers, such as those for comments, discussions, URIs, groups, members,
 * memberships, files, tokens and workflows, emit through the same printer, so their output nests
 * inside whatever object the caller has open. Most writers open and close their own object, but
 * those taking a close flag, and outputURI, leave it open for the caller to add fields and end it.
 * Writers given a Database look up groups, sharing counts or details, and log lookup failures
 * instead of throwing, so output continues with the affected fields left out.
 */
package com.obvavik.base.serial;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.URISharing;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides all the relevant methods to write all the common domain object to XML or JSON (or only XML or only JSON
 * depending on the situation.)
 *
 */
public final class UniversalPrinter extends OutputPrinter {

  // Class attributes
  // ----------------------------------------------------------------------------------------------

  private static final int MAX_NB_FIELDS = 15;

  /**
   * Shared by all instances. Parse and query failures are logged here so that one bad lookup
   * leaves a field out instead of aborting the whole output.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UniversalPrinter.class);

  /**
   * The path for the general group.
   */
  private static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  // Instance attributes
  // ----------------------------------------------------------------------------------------------

  /**
   * The output target.
   */
  private final OutputPrinter out;

  // Constructor
  // ----------------------------------------------------------------------------------------------

  public UniversalPrinter(OutputPrinter out) {
    // Every generic call and every domain writer emits through this printer, so its concrete type
    // alone decides whether the result is XML, JSON or CSV.
    this.out = out;
  }

  // Static helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns a new Universal Writer that writes to a string.
   *
   * @param type The type of format.
   *
   * @return the corresponding universal serialiser
   */
  public static UniversalPrinter newWriter(OutputType type) {
    // Only XML and JSON are accepted here, so CSV or any other type throws
    // IllegalArgumentException. The printed result is read back through toString, which returns
    // the wrapped printer's toString.
    switch (type) {
      case XML:
        return new UniversalPrinter(new XMLOutputPrinter());
      case JSON:
        return new UniversalPrinter(new JSONOutputPrinter());
      default:
        throw new IllegalArgumentException("Unsupported output type "+type);
    }
  }

  /**
   * Returns a new Universal Writer that writes to the specified writer.
   *
   * @param writer The writer to write to.
   * @param type   The type of format.
   *
   * @return the corresponding universal serialiser
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    // Unlike the no-argument factory, this one also accepts CSV, because the CSV printer is always
    // built on a Writer.
    switch (type) {
      case XML:
        return new UniversalPrinter(new XMLOutputPrinter(writer));
      case JSON:
        return new UniversalPrinter(new JSONOutputPrinter(writer));
      case CSV:
        return new UniversalPrinter(new CSVOutputPrinter(writer));
      default:
        throw new IllegalArgumentException("Unsupported output type "+type);
    }
  }

  /**
   * Does nothing unless the wrapped printer is the CSV printer, so callers can set columns without
   * checking the format first. The columns apply to objects of the given name.
   */
  public void setCSVOutput(String object, List<String> columns) {
    if (this.out instanceof CSVOutputPrinter) {
      CSVOutputPrinter csv = (CSVOutputPrinter) this.out;
      csv.setColumns(object, columns);
    }
  }

  /**
   * The map's keys become the columns and its values the headers. A map's keySet and values
   * iterate in the same order, so the nth column gets the nth header. A LinkedHashMap therefore
   * fixes the column order to insertion order.
   */
  public void setCSVOutput(String object, Map<String, String> columnsToHeaders) {
    if (this.out instanceof CSVOutputPrinter) {
      CSVOutputPrinter csv = (CSVOutputPrinter) this.out;
      csv.setColumns(object, columnsToHeaders.keySet());
      csv.setHeaders(columnsToHeaders.values());
    }
  }

  /**
   * Set the headers used for the first line in the CSV output.
   * @param headers list of headers
   */
  public void setCSVHeaders(List<String> headers) {
    // Like the other CSV setters, this is ignored for XML and JSON output.
    if (this.out instanceof CSVOutputPrinter) {
      CSVOutputPrinter csv = (CSVOutputPrinter) this.out;
      csv.setHeaders(headers);
    }
  }

  /**
   * Set the datetime fields.
   * @param fields list of datetime fields
   */
  public void setCSVDateTimeFields(List<String> fields) {
    // Ignored unless the output is CSV. The listed field names are handed to the CSV printer as
    // datetime fields.
    if (this.out instanceof CSVOutputPrinter) {
      CSVOutputPrinter csv = (CSVOutputPrinter) this.out;
      csv.setDateTimeFields(fields);
    }
  }

  // Methods extending the print method
  // ------------------------------------------------------------------------------------------

  @Override
  public OutputType getType() {
    // Reports the format of the wrapped printer, so callers can branch on the real format.
    return this.out.getType();
  }

  /**
   * The structural calls from here down are forwarded unchanged. UniversallyPrintable objects and
   * the domain writers below therefore share one nesting state in the wrapped printer, and their
   * start and end calls must stay balanced together.
   */
  @Override
  public void startObject(String name, ObjectOption option) {
    this.out.startObject(name, option);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, String[] values, FieldOption option) {
    this.out.field(name, values, option);
  }

  @Override
  public void field(String name, Iterable<String> values, FieldOption option) {
    this.out.field(name, values, option);
  }

  /**
   * Outputs this printable object.
   *
   * @param o The printable object to output.
   */
  public void write(UniversallyPrintable o) {
    // The object prints itself back through this printer. Its output lands in the same stream and
    // nesting level as the domain writers.
    o.print(this);
  }

  @Override
  public void close() {
    // Closes the wrapped printer. Anything it holds, including a Writer passed to newWriter, is
    // finished there.
    this.out.close();
  }

  @Override
  public String toString() {
    // Gives the wrapped printer's text, which is how the result of the writer-less factory is
    // read.
    return this.out.toString();
  }

  // Methods for handling specific data types
  // ------------------------------------------------------------------------------------------

  // Methods for Clients
  // ------------------------------------------------------------------------------------------

  public void writeClient(Client client) {
    // An id is written only when the client has one, so an unsaved client is printed without it.
    // The two token lifetimes are converted to seconds before output.
    this.out.startObject("client");
    if (client.getId() != null) {
      this.out.field("id", client.getId());
    }
    this.out.field("identifier", client.getIdentifier());
    this.out.field("requires-consent", client.getRequiresConsent());
    this.out.field("confidential", client.getConfidential());
    this.out.field("name", client.getName());
    this.out.field("grant-type", client.getGrantType().toString());
    this.out.optionalField("created", client.getDateCreated());
    this.out.optionalField("modified", client.getDateModified());
    this.out.optionalField("last-token", client.getDateLastToken());
    this.out.optionalField("app", client.getAppName());
    this.out.optionalField("webhook-secret", client.getWebhookSecret());
    this.out.optionalField("redirect-uri", client.getRedirectURI());
    this.out.optionalField("description", client.getDescription());
    this.out.optionalField("client-uri", client.getClientURI());
    this.out.optionalField("scope", client.getScope());
    this.out.field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    this.out.field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    // The owning member is nested inside the client object with the short member form and no
    // email.
    Member member = client.getMember();
    if (member != null) {
      writeMember(member);
    }
    this.out.endObject();
  }

  // Methods for Comments
  // ------------------------------------------------------------------------------------------

  public void writeComment(XLink comment) {
    // Default comment form: content and attachments are on, but there is no database, no ignored
    // locator, no group list, no discussion id and no emails. Context blocks are skipped because
    // they need a database.
    writeComment(comment, null, null, null, false, true, true, false);
  }

  public void writeComment(XLink comment, @Nullable Database db, @Nullable Locator ignore,
      @Nullable Collection<Group> groups,
      boolean discussionid, boolean content, boolean attachments, boolean emails) {
    // Adds a null XHTML rendering and otherwise passes every option through.
    writeComment(comment, db, ignore, groups, discussionid, content, attachments, emails, null);
  }

  public void writeComment(XLink comment, @Nullable Database db, @Nullable Locator ignore,
      @Nullable Collection<Group> groups,
      boolean discussionid, boolean content, boolean attachments, boolean emails,
      @Nullable String xhtmlContent) {
    // Adds null user details, so no URI sharing details are written, and no plain-text rendering.
    writeComment(comment, db, ignore, groups, discussionid, content, attachments, emails, xhtmlContent, null, null);
  }

  /**
   * Main comment writer, which all shorter overloads reach. The database enables context output,
   * ignore drops one locator by id, and groups enables the filtered group list. The content and
   * attachments flags control the body and attached documents, emails exposes author and member
   * addresses, and the last three add extra renderings and sharing details.
   */
  public void writeComment(XLink comment, @Nullable Database db, @Nullable Locator ignore,
      @Nullable Collection<Group> groups,
      boolean discussionid, boolean content, boolean attachments, boolean emails,
      @Nullable String xhtmlContent, @Nullable UserDetails userdetails,
      @Nullable String textContent) {

    this.out.startObject("comment");
    this.out.field("id", comment.getId());
    // A workflow comment takes its title from the document it is attached to and not from its own
    // content title.
    boolean workflow = XLinks.isWorkflow(comment);
    XLink replyto = null;
    URI contextUri = null;
    Locator contextLoc = null;
    // The first reply-to is read only when something uses it: the discussion id, a database-backed
    // context, or the workflow title lookup.
    if (discussionid || db != null || workflow) {
      Iterator<XLink> replyTos = comment.getReplyTos();
      if (replyTos.hasNext()) {
        replyto = replyTos.next();
      }
    }
    // A reply reports its reply-to's id, and a comment with no reply-to reports its own. For
    // example, reply 57 to comment 12 gives discussionid 12, and comment 12 itself also gives 12.
    if (discussionid) {
      if (replyto != null) {
        this.out.field("discussionid", replyto.getId());
      } else {
        this.out.field("discussionid", comment.getId());
      }
    }
    // For workflow comments the locator comes from the reply-to when there is one, otherwise from
    // the comment itself. Its URI supplies the title below, and the locator is reused for the
    // context block.
    if (workflow) {
      if (replyto != null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      } else {
        contextLoc = LocatorRule.getLocatorByXLink(comment);
      }
      if (contextLoc != null) {
        contextUri = contextLoc.getURI();
      }
    }

    if (comment.getContentRole() != null) {
      // A role ending in "Documentation-Release" that has a status is shown as "Workflow", or
      // "archive-Workflow" if archived. Any other role is written as it is. A matching role with a
      // null status also keeps its raw value.
      this.out.field("contentrole", comment.getContentRole().endsWith("Documentation-Release")
                                      && comment.getStatus() != null
                                    ? (XLinks.isArchived(comment) ? "archive-" : "") + "Workflow"
                                    : comment.getContentRole());
    }
    this.out.optionalField("type", comment.getType());
    this.out.optionalField("created", comment.getDate());
    this.out.optionalField("status", comment.getStatus());
    this.out.optionalField("priority", comment.getPriority());
    if (comment.getDueDate() != null) {
      // Unlike the optional date fields, the due date is formatted here as an ISO 8601 datetime.
      this.out.field("due", ISO8601.format(comment.getDueDate().getTime(), ISO8601.DATETIME));
    }

    // for critics properties
    Map<String, List<String>> props = ObjectProperties.toMap(comment.getProperties());
    // Stays null when the comment has no properties. The repeated property objects below are then
    // skipped as well.
    Map<String, List<String>> noLabels = null;
    // The copy drops "label" so that labels are written only once, as their own field. The
    // original map is left intact because the labels are read from it further down.
    if (!props.isEmpty()) {
      // remove labels property - to be added separately
      noLabels = new HashMap<>(props);
      noLabels.remove("label");
      String properties = ObjectProperties.toString(noLabels);
      // The flattened string is written only when something other than labels remains.
      if (properties != null && !properties.isEmpty()) {
        this.out.field("properties", properties);
      }
    }

    // These two flags are written only when true. Accepted, non-draft comments simply lack them.
    if (!comment.isAccepted()) {
      this.out.field("moderated", true);
    }
    if (comment.isAuthorOnly()) {
      this.out.field("draft", true);
    }
    // The title field is always present. It is empty when the comment has no content title, and it
    // is the context document's display title for workflow comments.
    if (comment.getContentTitle() != null) {
      this.out.field("title", contextUri != null ? contextUri.getDisplayTitle() : comment.getContentTitle(),
          FieldOption.XML_ELEMENT);
    } else {
      this.out.field("title", "", FieldOption.XML_ELEMENT);
    }

    // Labels come from the "label" property. Empty entries are removed, and the field is left out
    // when none remain.
    String[] labels = cleanLabels(props.get("label"));
    if (labels.length > 0) {
      this.out.field("labels", labels, FieldOption.XML_ELEMENT);
    }

    // Output author details
    writeAuthor(comment, emails);
    // Output last modification member
    // Note: we don't want to display the status date, only the tracked record information
    Date modifiedDate = comment.getModifiedDate();
    // When the modifying member is gone but the date remains, a placeholder author named "Deleted
    // member" keeps the modification date in the output.
    if (comment.getModifiedBy() != null) {
      writeMember(comment.getModifiedBy(), emails, "modifiedby", modifiedDate);
    } else if (modifiedDate != null) {
      this.out.startObject("modifiedby");
      // Writes only the date and the placeholder name. There is no id, username or status, as a
      // member object would have.
      this.out.field("date", ISO8601.DATETIME.format(modifiedDate.getTime()));
      this.out.field("fullname", "Deleted member", FieldOption.XML_ELEMENT);
      this.out.endObject();
    }
    // Output assign to member
    if (comment.getAssignedTo() != null) {
      // The assignee is written with the assignment date as its custom date field.
      writeMember(comment.getAssignedTo(), emails, "assignedto", comment.getAssignedDate());
    }

    // Each property value becomes its own name and value object. A key with two values, such as
    // type with "a" and "b", gives two property objects with the same name.
    if (noLabels != null && !noLabels.isEmpty()) {
      this.out.startCollection("properties");
      for (Map.Entry<String, List<String>> p : noLabels.entrySet()) {
        List<String> values = p.getValue();
        if (values != null && !values.isEmpty()) {
          for (String value : values) {
            this.out.startObject("property");
            this.out.field("name", p.getKey());
            this.out.field("value", value);
            this.out.endObject();
          }
        }
      }
      this.out.endCollection();
    }

    if (content) {
      // Only the first Content of the comment is written as the main body. Its type is remembered
      // so that the extra renderings below can skip duplicating it.
      this.out.startCollection("content", CollectionOption.JSON_ONLY);
      Iterator<Content> conti = comment.getContents();
      String contenttype = null;
      if (conti.hasNext()) {
        Content cont = conti.next();
        contenttype = cont.getType();
        this.out.startObject("content");
        this.out.field("type", contenttype);
        if (cont.getData() != null) {
          // XML media types such as "text/xml" or "application/xhtml+xml" are copied as markup.
          // Everything else is written as escaped text.
          if (cont.getType() != null
              && (cont.getType().endsWith("/xml") || cont.getType().endsWith("+xml"))) {
            this.out.field("value", cont.getData(), FieldOption.XML_COPY);
          } else {
            this.out.field("value", cont.getData(), FieldOption.XML_TEXT);
          }
        }
        this.out.endObject();
      }
      // add other formats, if provided...
      if (textContent != null && !"text/plain".equals(contenttype)) {
        this.out.startObject("content");
        this.out.field("type", "text/plain");
        this.out.field("value", textContent, FieldOption.XML_TEXT);
        this.out.endObject();
      }
      // For the same reason, the XHTML rendering is skipped when the stored content is already
      // application/xhtml+xml.
      if (xhtmlContent != null && !"application/xhtml+xml".equals(contenttype)) {
        this.out.startObject("content");
        this.out.field("type", "application/xhtml+xml");
        this.out.field("value", xhtmlContent, FieldOption.XML_COPY);
        this.out.endObject();
      }
      this.out.endCollection();
    }
    // A context block is written only for replies and only when a database was given. It reuses
    // the workflow locator if one was found, otherwise it looks up the reply-to's locator.
    if (replyto != null && db != null) {
      this.out.startObject("context");

      if (contextLoc == null) {
        contextLoc = LocatorRule.getLocatorByXLink(replyto);
      }
      if (contextLoc != null) {
        String frag = contextLoc.getFragment();
        // The "default" fragment is not written. The 12-character suffix "//Discussion" is
        // stripped, so "sec-2//Discussion" becomes "sec-2".
        if (frag != null && !"default".equals(frag)) {
          this.out.field("fragment",
              frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        }
        contextUri = contextLoc.getURI();
      }

      // outputURI writes either a group, for general group paths, or a URI with optional sharing
      // details.
      if (contextUri != null) {
        outputURI(contextUri, userdetails, db);
      }
      this.out.endObject();
    }
    // Locators with no role are the contexts the comment is attached to, and those with a role are
    // attachments. The ignore locator, matched by id, is left out of both.
    Collection<LocatorForXLink> lfxs = comment.getLocatorsForXLinkCol();
    if (db != null) {
      // Each role-less locator, other than the ignored one, gets its own context object. This
      // happens only when a database is given.
      for (Locator locator : lfxs.stream().filter(it -> it.getRole() == null).map(LocatorForXLink::getLocator)
          .filter(it -> ignore == null || !ignore.getId().equals(it.getId())).toList()) {
        String frag = locator.getFragment();
        URI u = locator.getURI();
        this.out.startObject("context");
        if (frag != null && !"default".equals(frag)) {
          this.out.field("fragment",
              frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        }
        outputURI(u, userdetails, db);
        this.out.endObject();
      }
    }

    // Attachments are written without user details, so they never carry sharing details. The
    // collection is left out when there are none.
    if (attachments) {
      List<Locator> locators = lfxs.stream().filter(it -> it.getRole() != null)
          .map(LocatorForXLink::getLocator).filter(it -> ignore == null || !ignore.getId().equals(it.getId()))
          .toList();
      if (!locators.isEmpty()) {
        this.out.startCollection("attachments", CollectionOption.JSON_ONLY);
        for (Locator locator : locators) {
          String frag = locator.getFragment();
          URI u = locator.getURI();
          this.out.startObject("attachment");
          if (frag != null && !"default".equals(frag)) {
            this.out.field("fragment",
                frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
          }
          outputURI(u, null, db);
          this.out.endObject();
        }
        this.out.endCollection();
      }
    }
    // Without an admin group among the caller's groups, the comment's other non-public groups are
    // removed. The "admin" group itself is never listed.
    if (groups != null) {
      this.out.startCollection("groups", CollectionOption.JSON_ONLY);
      Collection<Group> grpc = XLinkRule.getGroups(comment);
      if (!GroupRule.containsAdminGroup(groups)) {
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);
      }
      for (Group group : grpc) {
        if (!"admin".equals(group.getName())) {
          this.out.startObject("group");
          this.out.field("id", group.getId());
          this.out.field("name", group.getName());
          this.out.endObject();
        }
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  /**
   * A linked member is written in full. Otherwise the stored author name and email are written as
   * a bare author object. When neither is set, nothing is written.
   */
  public void writeAuthor(XLink xl, boolean email) {
    Member member = xl.getMember();
    if (member != null) {
      writeMember(member, email, "author", null);
    } else if (xl.getAuthorName() != null || xl.getAuthorEmail() != null) {
      this.out.startObject("author");
      // The email is written only when requested and not the "No Email" placeholder.
      if (email && xl.getAuthorEmail() != null && !"No Email".equals(xl.getAuthorEmail())) {
        this.out.optionalField("email", xl.getAuthorEmail());
      }
      this.out.optionalField("fullname", xl.getAuthorName(), FieldOption.XML_ELEMENT);
      this.out.endObject();
    }
  }

  /**
   * Writes a group object or a URI object. The group branch closes its own object. The URI branch
   * opens it with close false and ends it at the bottom, so sharing details, when user details are
   * given, land inside the URI object.
   */
  private void outputURI(URI uri, @Nullable UserDetails userdetails, @Nullable Database db) {
    // A path containing the general group prefix refers to a group, not a document. The text after
    // the prefix is parsed as a group id, for example "/com.obvavik.general/42" gives 42, and
    // the group is written instead of a URI.
    int i = uri.getPath().indexOf(GENERAL_URI_PATH);
    // Without a database the group cannot be loaded, so even a general group path is written as an
    // ordinary URI.
    if (i != -1 && db != null) {
      String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
      try {
        Long grpid = Long.parseLong(groupid);
        Group group = DatabaseQuery.getGroupById(db, grpid);
        if (group != null) {
          this.writeGroup(group);
        } else {
          LOGGER.error("Failed to load group for group id: {}", grpid);
        }
      } catch (NumberFormatException ex) {
        LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load group for group id: {}", groupid);
      }
    } else {
      // The object is left open so that the sharing details can be added inside it before it is
      // ended.
      writeURI(uri, false);
      if (userdetails != null) {
        writeURISharingDetails(uri.getId(), userdetails, db);
      }
      this.out.endObject();
    }
  }

  // Methods for Discussion
  // ----------------------------------------------------------------------------------------

  public void writeDiscussion(Discussion disc, @Nullable Database db,
      @Nullable Collection<Group> groups) {
    // Defaults for a listing: the element is "discussion", content and attachments are on, emails
    // are off, and there are no sharing details.
    writeDiscussion(disc, "discussion", db, groups, true, true, false, null);
  }

  /**
   * The element name changes the output. With "task" the status, priority, due date and assignee
   * of the latest comment are added.
   */
  public void writeDiscussion(Discussion disc, String element, @Nullable Database db,
      @Nullable Collection<Group> groups,
      boolean content, boolean attachments, boolean emails, @Nullable UserDetails userdetails) {
    this.out.startObject(element);
    this.out.field("id", disc.getThreadID());
    this.out.optionalField("title", disc.getTitle());
    // A reply count of -1 marks it as unknown and is left out, just like null.
    if (disc.getReplyCount() != null && disc.getReplyCount() != -1) {
      this.out.field("replycount", disc.getReplyCount());
    }
    if (disc.getLastCommentID() != null) {
      this.out.field("lastcommentid", disc.getLastCommentID());
    }
    this.out.optionalField("lastcommentdate", disc.getLastCommentDate());
    // The last comment is the last reply if known. Otherwise it is the root comment, but only when
    // the thread's id equals its last comment id, meaning the root is the last comment. In every
    // other case it is null. For example, thread 12 with lastCommentID 12 and no reply gives the
    // root.
    XLink last =  disc.getLastReply() != null ? disc.getLastReply() : disc.getThreadID().equals(disc.getLastCommentID()) ? disc.getRootComment() : null;
    if ("task".equals(element) && last != null) {
      this.out.optionalField("status", last.getStatus());
      this.out.optionalField("priority", last.getPriority());
      this.out.optionalField("due", last.getDueDate());
    }
    URI uri = disc.getUri();
    // URI attrs
    if (uri != null) {
      // This is the same general group handling as in outputURI. Here, though, a document URI is
      // written in the external form with archived, folder and source flags, and no database is
      // passed, so the folder sharing field is not looked up.
      int i = uri.getPath().indexOf(GENERAL_URI_PATH);
      if (i != -1) {
        if (db != null) {
          String groupid = uri.getPath().substring(i + GENERAL_URI_PATH.length());
          try {
            Long grpid = Long.parseLong(groupid);
            Group group = DatabaseQuery.getGroupById(db, grpid);
            if (group != null) {
              this.writeGroup(group);
            } else {
              LOGGER.error("Failed to load group for group id: {}", grpid);
            }
          } catch (NumberFormatException ex) {
            LOGGER.error("Failed to parse group id ({}) from path: {}", groupid, uri.getPath());
          } catch (QueryFailedException ex) {
            LOGGER.error("Failed to load group for group id: {}", groupid);
          }
        }
      } else {
        // The URI object is left open for the sharing details and closed right after.
        writeExternalURI(uri, false, null);
        if (userdetails != null) {
          writeURISharingDetails(uri.getId(), userdetails, db);
        }
        this.out.endObject();
      }
    }
    // The fragment is written only for a non-default locator. Its "//Discussion" suffix is
    // stripped the same way as for comments, and a null fragment is logged instead of written.
    if (disc.getLocator() != null && !"default".equals(disc.getLocator().getFragment())) {
      String frag = disc.getLocator().getFragment();
      if (frag != null) {
        this.out.startObject("locator");
        this.out.field("fragment",
            frag.endsWith("//Discussion") ? frag.substring(0, frag.length() - 12) : frag);
        this.out.endObject();
      } else {
        Long uriid = uri != null ? uri.getId() : null;
        LOGGER.error("Fragment is null for locatorid: {} in uriid: {}", disc.getLocator().getId(), uriid);
      }
    }
    if ("task".equals(element) && last != null) {
      Member assignedTo = last.getAssignedTo();
      if (assignedTo != null) {
        writeMember(assignedTo, emails, "assignedto", last.getAssignedDate());
      }
    }
    // Comments
    this.out.startCollection("comments", CollectionOption.JSON_ONLY);
    // The comments are written in this order: the root, then all replies when loaded or else just
    // the last reply, then any draft reply. No database is passed, so the nested comments have no
    // context blocks.
    if (disc.getRootComment() != null) {
      writeComment(disc.getRootComment(), null, null, groups, false, content, attachments, emails);
    }
    List<XLink> replies = disc.getReplies();
    if (replies != null) {
      for (XLink xl : replies) {
        writeComment(xl, null, null, groups, false, content, attachments, emails);
      }
    } else if (disc.getLastReply() != null) {
      writeComment(disc.getLastReply(), null, null, groups, false, content, attachments, emails);
    }
    if (disc.getDraftReply() != null) {
      writeComment(disc.getDraftReply(), null, null, groups, false, content, attachments, emails);
    }
    this.out.endCollection();
    this.out.endObject();
  }

  // Methods for Draft Edits
  // -----------------------------------------------------------------------------------------

  public void writeDraftEdit(XLink draft, Locator locator, @Nullable Collection<Group> groups, boolean close) {
    // Author emails are never written here. With close false the draft object stays open for the
    // caller to finish.
    this.out.startObject("draft");
    this.out.field("id", draft.getId());
    this.out.optionalField("created", draft.getDate());
    writeAuthor(draft, false);
    // The member who changed the status is written as "acceptedby", dated with the status change.
    Member accepted = draft.getStatusChangedBy();
    if (accepted != null) {
      writeMember(accepted, false, "acceptedby", draft.getStatusChangedDate());
    }
    URI u = locator.getURI();
    this.out.startObject("context");
    // Unlike comments, the fragment is written as stored, including "default" and any suffix.
    this.out.optionalField("fragment", locator.getFragment());
    // writeURI closes the URI object itself, so only the context object is ended here.
    writeURI(u);
    this.out.endObject();
    // The group list is filtered the same way as in writeComment: other non-public groups are
    // removed unless the caller has the admin group, and "admin" is never listed.
    if (groups != null) {
      this.out.startCollection("groups", CollectionOption.JSON_ONLY);
      Collection<Group> grpc = XLinkRule.getGroups(draft);
      if (!GroupRule.containsAdminGroup(groups)) {
        grpc = GroupRule.removeOtherNonPublicGroups(grpc, groups);
      }
      for (Group group : grpc) {
        if (!"admin".equals(group.getName())) {
          this.out.startObject("group");
          this.out.field("id", group.getId());
          this.out.field("name", group.getName());
          this.out.endObject();
        }
      }
      this.out.endCollection();
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * No object is opened here. The author, draft author and acceptor are written into whatever
   * object the caller has open, and emails are never included.
   */
  public void writeEditMembers(XLink edit) {
    writeAuthor(edit, false);
    // last modification
    Member modifiedBy = edit.getModifiedBy();
    if (modifiedBy != null) {
      writeMember(modifiedBy, false, "draftauthor", edit.getModifiedDate());
    }
    // status changed by
    Member statusChangedBy = edit.getStatusChangedBy();
    if (statusChangedBy != null) {
      writeMember(statusChangedBy, false, "acceptedby", edit.getStatusChangedDate());
    }
  }

  // Methods for External URIs
  // ----------------------------------------------------------------------------------------

  public void writeExternalURI(URI uri) {
    // This shorthand closes the object and has no database, so no folder sharing field is written.
    writeExternalURI(uri, true, null);
  }

  /**
   * Writes external URI.
   *
   * @param uri   the URI to output
   * @param close should the object be closed
   * @param db    optional database object (to retrieve share details)
   */
  public void writeExternalURI(URI uri, boolean close, @Nullable Database db) {
    // Unlike writeURI, this adds archived and folder flags, a source for external URIs, and the
    // media type only when present.
    this.out.startObject("uri");
    this.out.field("id", uri.getId());
    this.out.field("scheme", uri.getScheme());
    this.out.field("host", uri.getHost().getName());
    this.out.field("port", uri.getPort());
    this.out.field("path", URIRule.getURIPathForOutput(uri));
    this.out.field("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
    // External URIs report their own archived and folder flags. Internal ones report archived only
    // through URIRule.isInternalArchived.
    boolean external = URIs.isExternal(uri);
    this.out.field("external", external);
    if (external) {
      if (uri.isArchived()) {
        this.out.field("archived", true);
      }
      if (uri.isFolder()) {
        this.out.field("folder", true);
      }
    } else if (URIRule.isInternalArchived(uri)) {
      this.out.field("archived", true);
    }
    // if folder, output the number of groups shared with
    if (!external && "folder".equals(uri.getType()) && db != null) {
      // A folder counted in more than one group is "shared", and a count of 0 or 1 is "private".
      // When the object is left open the field is marked NOT_JSON, so JSON output leaves it out.
      try {
        int groupCount = DatabaseQuery.getNumberGroupsByURIId(db, uri.getId());
        this.out.field("sharing", groupCount > 1 ? "shared" : "private",
            close ? FieldOption.DEFAULT : FieldOption.NOT_JSON);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for folder {}", uri.getId(), ex);
      }
    }
    // docid if known
    this.out.optionalField("docid", uri.getDocID());
    this.out.optionalField("mediatype", uri.getType());
    if (uri.getBehavior() != null) {
      // The second dash-separated part of the behavior is written. For example, "a-b-c" gives "b",
      // and a value without a dash gives nothing.
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        this.out.field(external ? "urltype" : "documenttype", beh[1]);
      }
    }
    // Only a positive size is written. Zero or an unknown size is left out.
    if (uri.getSize() != null && uri.getSize() > 0) {
      this.out.field("size", uri.getSize());
    }
    this.out.optionalField("created", uri.getDateCreated());
    this.out.optionalField("modified", uri.getLastModified());

    if (external) {
      // Only external URIs get a source: "obvavik" for URLPS sources, otherwise "virtual" when the
      // host is virtual.
      if (URIs.isURLPSSource(uri)) {
        this.out.field("source", "obvavik");
      } else if (uri.getHost().isVirtual()) {
        this.out.field("source", "virtual");
      }
    }

    this.out.optionalField("title", uri.getUserTitle());
    String displayTitle = uri.getDisplayTitle();
    this.out.field("displaytitle", displayTitle, FieldOption.XML_ELEMENT);
    // description
    String desc = uri.getDescription();
    this.out.optionalField("description", desc, FieldOption.XML_ELEMENT);
    // labels
    String[] cleaned = cleanLabels(uri.getLabels());
    if (cleaned.length > 0) {
      this.out.field("labels", cleaned, FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Writes URL usage.
   *
   * @param uri       The URL
   * @param memberid  The ID of the member making the request
   * @param allgroups True if admin and can view ALL groups
   * @param db        The database object to use to query
   */
  @SuppressWarnings("null")
  public void writeURLUsage(URI uri, Long memberid, boolean allgroups, Database db) throws QueryFailedException {

    // The member's flags map is checked below by group name. A group is shown only when allgroups
    // is set or the member's flags contain that group's name.
    UserDetails userdetails = new UserDetailsManager().get(db, memberid, false);
    // Personal groups of other members are shown only when the global adminEnable setting contains
    // "access-personal".
    String adminEnable = GlobalSettings.getString("adminEnable", "");
    boolean allowPersonalGroups = adminEnable.contains("access-personal");
    // The member's own personal group is always allowed. For member 7 that is "member-7-home".
    String myPersonalGroupName = "member-"+memberid+"-home";

    // The groups are found through comments that refer back to this URI.
    Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId());

    List<Group> accessGroups = new ArrayList<>();
    for(Group group : groups) {
      // A group must pass both the access check and the personal group check to be listed.
      boolean groupAccessCheck = allgroups || userdetails.flags().containsKey(group.getName());
      boolean groupPersonalCheck = !GroupRule.isPersonalGroup(group.getName()) || allowPersonalGroups || myPersonalGroupName.equals(group.getName());
      if (groupAccessCheck && groupPersonalCheck) {
        accessGroups.add(group);
      }
    }

    this.out.startObject("usage");
    // The number of groups left out is reported without naming them. For example, 5 groups with 3
    // visible gives hidden 2. The field is absent when none are left out.
    if (accessGroups.size() != groups.size()) {
      this.out.field("hidden", groups.size() - accessGroups.size());
    }
    this.out.startCollection("groups", CollectionOption.JSON_ONLY);
    for(Group group : accessGroups){
      writeGroup(group);
    }
    this.out.endCollection();

    this.out.endObject();
  }

  // Methods for Files
  // --------------------------------------------------------------------------------------------

  public interface FileFields {
    /**
     * Callback that adds custom fields to each file object. It runs after the standard fields and
     * before any children or file content.
     */
    void print(OutputPrinter out, File f, String location);
  }

  public void writeFile(File f, int recurse, boolean content) {
    // No custom fields, and paths are relative to the web application's context path.
    writeFile(f, recurse, content, null);
  }

  @SuppressWarnings("resource")
  public void writeFile(File f, int recurse, boolean content, @Nullable FileFields fields) {
    // Paths in the output are made relative to the context path directory.
    File webapp = new File(Settings.getContextPath());
    writeFile(f, webapp, recurse, content, fields);
  }

  public void writeFile(File f, File from, int recurse, boolean content, @Nullable FileFields fields) {
    String location;
    try {
      // The location is f's path relative to from with a leading slash. A file that cannot be
      // resolved against from raises IllegalArgumentException.
      location = '/' + Files.path(from, f);
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex); // f must be resolved against from
    }
    this.out.startObject("file");
    this.out.field("name", f.getName());
    this.out.field("path", location);
    // Folders, plain files and missing paths each get their own set of fields.
    if (f.exists()) {
      if (f.isDirectory()) {
        this.out.field("type", "folder");
        if (fields != null) {
          fields.print(this.out, f, location);
        }
        // recurse is the depth still to list. At 0 no children are listed, and at 1 the direct
        // children appear without their own children. Only readable, non-hidden entries whose
        // names do not start with a dot are included, in the order listFiles returns them.
        if (recurse > 0) {
          File[] files = f.listFiles(file -> (file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0));
          // A null listing, which means the directory could not be read, raises
          // IllegalStateException.
          if (files == null)
            throw new IllegalStateException("Unable to list file in directory");
          // An empty directory gets no files collection at all.
          if (files.length > 0) {
            this.out.startCollection("files", CollectionOption.JSON_ONLY);
            for (File x : files) {
              writeFile(x, from, recurse-1, content, fields);
            }
            this.out.endCollection();
          }
        }
      } else {
        // The media type decides the text flag and whether the content can be included.
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        this.out.field("type", "file");
        this.out.optionalField("mediatype", type);
        this.out.field("length", f.length());
        this.out.optionalField("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        this.out.field("text", isText);
        if (fields != null) {
          fields.print(this.out, f, location);
        }
        // Content is included only when requested, for text files the process can read. If the
        // encoding cannot be detected, a warning is logged and the content is left out.
        if (content && isText && f.canRead()) {
          CharBuffer cs = null;
          try {
            cs = CharsetDetector.decode(f);
          } catch (IOException ex) {
            LOGGER.warn("Unable to detect encoding for file");
          }
          if (cs != null) {
            this.out.field("content", cs.toString(), FieldOption.XML_TEXT);
          }
        }
      }
    } else {
      // A missing path still gets the media type and text flag guessed from its name, when known,
      // and the custom fields.
      this.out.field("status", "not-found");
      String type = Medias.getMediaType(f);
      if (type != null) {
        boolean isText = Medias.isText(type);
        this.out.field("mediatype", type);
        this.out.field("text", isText);
      }
      if (fields != null) {
        fields.print(this.out, f, location);
      }
    }
    this.out.endObject();
  }

  // Methods for Groups
  // --------------------------------------------------------------------------------------------

  public void writeGroup(Group group) {
    // Short form: the object is closed, only basic fields are written, the element is always
    // "group", and a moderator is assumed.
    writeGroup(group, true, false, true, true);
  }

  public void writeGroup(Group group, boolean close, boolean allsettings, boolean asgroup) {
    // Without a database, a moderator is assumed, so moderation is never reported as "none".
    writeGroup(group, close, allsettings, asgroup, null);
  }

  public void writeGroup(Group group, boolean close, boolean allsettings, boolean asgroup,
      @Nullable Database db) {
    // The moderator check runs only when all settings are wanted and a database is present.
    // Otherwise the group counts as moderated.
    writeGroup(group, close, allsettings, asgroup,
        !allsettings || db == null || GroupRule.hasModerator(group, db));
  }

  public void writeGroup(Group group, boolean close, boolean allsettings, boolean asgroup,
      boolean hasModerator) {
    // The element is named "project" only when asgroup is false and the group is a project. The
    // JSON-only type field in fields states the kind either way.
    String type = !asgroup && GroupRule.isProject(group) ? "project" : "group";
    this.out.startObject(type);
    fields(group, allsettings, hasModerator);
    if (allsettings) {
      // The group message is part of the full settings only.
      this.out.optionalField("message", group.getMessage(), FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Writes the group's fields into the current object without opening one. Its settings come from
   * single letters in the flags string, and null flags count as empty.
   */
  public void fields(Group group, boolean allsettings, boolean hasModerator) {

    this.out.field("id", group.getId());
    this.out.field("name", group.getName());
    this.out.field("type", GroupRule.isProject(group) ? "project" : "group",
        FieldOption.JSON_ONLY);
    if (group.getTitle() != null) {
      this.out.field("title", group.getTitle());
    }
    this.out.field("description", group.getDescription());
    this.out.field("owner", group.getOwner());
    String flags = group.getFlags() != null ? group.getFlags() : "";
    // 'p' makes access "public", otherwise it is "member". 'm' sets common. For example, flags
    // "pr" give access public, and with all settings, registration moderated.
    String access = flags.indexOf('p') != -1 ? "public" : "member";
    boolean common = flags.indexOf('m') != -1;
    this.out.field("access", access);
    this.out.field("common", common);
    this.out.optionalField("relatedurl", group.getHomeURL());

    if (allsettings) {
      this.out.optionalField("visibility", group.getControlGroupName());
      this.out.optionalField("template", group.getOwnerDirectory());
      this.out.optionalField("detailstype", group.getDetailsForm());
      boolean editurls = flags.indexOf('u') != -1;
      String registration = "normal";
      // 'r' wins over 'c'. With neither, registration is "normal".
      if (flags.indexOf('r') != -1) {
        registration = "moderated";
      } else if (flags.indexOf('c') != -1) {
        registration = "confirmed";
      }
      String defaultrole = "reviewer";
      // 't' makes new members contributors. Otherwise they are reviewers.
      if (flags.indexOf('t') != -1) {
        defaultrole = "contributor";
      }
      Notification defaultnotify = Notification.forFlags(flags);
      String commenting = "reviewer";
      // 'a' opens commenting to the public and wins over 'o', which allows contributors. Otherwise
      // commenting is for reviewers.
      if (flags.indexOf('a') != -1) {
        commenting = "public";
      } else if (flags.indexOf('o') != -1) {
        commenting = "contributor";
      }
      String moderation = "reviewer";
      // 'g' gives "all". Without 'g', a missing 'e' gives "email", while 'e' keeps "reviewer". For
      // example, "" gives email, "e" gives reviewer and "ge" gives all. Any of these becomes
      // "none" when the group has no moderator.
      if (flags.indexOf('g') != -1) {
        moderation = "all";
      } else if (flags.indexOf('e') == -1) {
        moderation = "email";
      }
      if (!hasModerator) {
        moderation = "none";
      }
      this.out.field("editurls", editurls);
      this.out.field("commenting", commenting);
      this.out.field("moderation", moderation);
      this.out.field("registration", registration);
      this.out.field("defaultrole", defaultrole);
      this.out.field("defaultnotify", defaultnotify.toString());
      // The index version is written only when set.
      if (group.getIndexVersion() != null) {
        this.out.field("indexversion", group.getIndexVersion());
      }
    }
  }

  /**
   * The shared flag is looked up only for internal folders with a database. A query failure leaves
   * it null, and the sharing field is then left out.
   */
  public void writeGroupFolder(GroupURI groupuri, boolean close, @Nullable Database db) {
    Boolean shared = null;
    if (!groupuri.isExternal() && db != null) {
      try {
        shared = GroupURIRule.isShared(db, groupuri);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for GroupURI {}", groupuri.getId(), ex);
      }
    }
    writeGroupFolder(groupuri, close, shared);
  }

  /**
   * A null shared value leaves out the sharing field. As in writeExternalURI, an open object marks
   * that field NOT_JSON.
   */
  public void writeGroupFolder(GroupURI guri, boolean close, @Nullable Boolean shared) {
    this.out.startObject("groupfolder");
    this.out.field("id", guri.getId());
    this.out.field("scheme", guri.getScheme());
    this.out.field("host", guri.getHost().getName());
    this.out.field("port", guri.getPort());
    this.out.field("path", guri.getPath());
    this.out.field("external", guri.isExternal());
    try {
      // If membership in the "public" group cannot be checked, the error is logged and the public
      // field is left out.
      this.out.field("public", GroupURIRule.belongsToGroup(guri, "public"));
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load public flag for GroupURI {}: {}", guri.getId(), ex.getMessage());
    }
    if (shared != null) {
      this.out.field("sharing", shared.booleanValue() ? "shared" : "private",
          close ? FieldOption.DEFAULT : FieldOption.NOT_JSON);
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * If the lookup fails or finds nothing, the error is logged and nothing is written.
   */
  public void writeGroupFolderSharingDetails(Long guriid, UserDetails userdetails, Database db) {
    GroupURI guri;
    try {
      guri = DatabaseQuery.getGroupURIById(db, guriid);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load GroupURI with ID {}", guriid, ex);
      return;
    }
    if (guri == null) {
      LOGGER.error("GroupURI not found with ID {}", guriid);
      return;
    }
    writeGroupFolderSharingDetails(guri, userdetails, db);
  }

  /**
   * The matching URI is found by scheme, host, port and truncated path. Its sharing details are
   * then written. Failures are logged and write nothing.
   */
  public void writeGroupFolderSharingDetails(GroupURI guri, UserDetails userdetails, Database db) {
    URI uri;
    try {
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(),
          GroupURIs.truncatePath(guri.getPath()));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load corresponding URI for GroupURI with ID {}", guri.getId(), ex);
      return;
    }
    if (uri == null) {
      LOGGER.error("Corresponding URI not found for GroupURI with ID {}", guri.getId());
      return;
    }
    writeURISharingDetails(uri.getId(), userdetails, db);
  }

  // Methods for Hosts
  // --------------------------------------------------------------------------------------------

  public void writeHost(Host host) {
    // The aliases collection is written only when the host has at least one alias.
    this.out.startObject("host");
    this.out.field("id", host.getId());
    this.out.field("name", host.getName());
    this.out.field("external", host.isExternal());
    this.out.field("virtual", host.isVirtual());
    Iterator<HostAlias> has = host.getHostAliases();
    if (has.hasNext()) {
      this.out.startCollection("aliases");
      while (has.hasNext()) {
        HostAlias ha = has.next();
        this.out.startObject("alias");
        this.out.field("id", ha.getId());
        this.out.field("name", ha.getName());
        this.out.endObject();
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  // Methods for Members
  // --------------------------------------------------------------------------------------------

  public void writeMember(Member member) {
    // No email, element "member", no custom date.
    writeMember(member, false);
  }

  public void writeMember(Member member, boolean includeEmail) {
    // The element is "member" and there is no custom date.
    writeMember(member, includeEmail, "member", null);
  }

  public void writeMember(Member member, boolean includeEmail, String name, @Nullable Date date) {
    // No extended dates and no admin flag.
    writeMember(member, includeEmail, false, name, date, false);
  }

  public void writeMember(Member member, boolean includeEmail, boolean includeExtended,
      String name, @Nullable Date date, boolean admin) {
    // The element name is chosen by the caller, such as "author" or "assignedto". Missing first
    // names and surnames are written as empty strings instead of being left out.
    this.out.startObject(name);
    this.out.field("id", member.getId());
    this.out.field("firstname", Objects.toString(member.getFirstName(), ""));
    this.out.field("surname", Objects.toString(member.getSurname(), ""));
    this.out.field("username", member.getUsername());
    this.out.optionalField("externalid", member.getExternalUserId());
    // Member settings come from letters in the submit preference: 'v' marks on vacation, 't'
    // attachments and 'p' a pending password set.
    String flags = Objects.toString(member.getSubmitPref(), "");
    if (flags.indexOf('v') != -1) {
      this.out.field("onvacation", true);
    }
    if (flags.indexOf('t') != -1) {
      this.out.field("attachments", true);
    }
    // The email is written only when asked for and MemberRule.hasEmail accepts the member.
    if (includeEmail && member.getEmail() != null && MemberRule.hasEmail(member)) {
      this.out.field("email", member.getEmail());
    }
    if (includeExtended) {
      this.out.optionalField("created", member.getCreated());
      this.out.optionalField("activated", member.getActivated());
      this.out.optionalField("lastpasswordchange", member.getLastPasswordChange());
      this.out.optionalField("lastlogin", member.getLastLogin());
    }
    // Status precedence is disabled, then set-password, then unactivated, then activated. A
    // disabled member with 'p' is therefore still reported as "disabled".
    String status = "activated";
    if (MemberRule.isMemberDisabled(member)) {
      status = "disabled";
    } else if (flags.indexOf('p') != -1) {
      status = "set-password";
    } else if (!MemberRule.isMemberActivated(member)) {
      status = "unactivated";
    }
    this.out.field("status", status);
    // The member is marked locked when lockout applies to either the username or the email.
    if (AccountLockout.isLoginLocked(member.getUsername())
        || AccountLockout.isLoginLocked(member.getEmail())) {
      this.out.field("locked", true);
    }
    if (admin) {
      this.out.field("admin", true);
    }
    // custom date
    this.out.optionalField("date", date);
    // The full name is always written and comes from MemberRule.getFullName.
    this.out.field("fullname", MemberRule.getFullName(member), FieldOption.XML_ELEMENT);
    this.out.endObject();
  }

  /**
   * Chooses which of the member and the group writeMembership nests inside the membership object.
   */
  public enum MembershipFormatOption {
    /** Write membership, member and group info */
    GROUP_AND_MEMBER(true, true),
    /** Write only membership and member info */
    MEMBER_ONLY(true, false),
    /** Write only membership and group info */
    GROUP_ONLY(false, true);

    /**
     * Read by writeMembership to decide whether the member and the group are written.
     */
    final boolean includeMembers;
    final boolean includegroups;

    MembershipFormatOption(boolean includeMembers, boolean includegroups) {
      this.includeMembers = includeMembers;
      this.includegroups = includegroups;
    }
  }

  public void writeMembership(Membership membership, @Nullable MemberDetailsConfig config,
      MemberDetailsConfig.@Nullable Visibility visibility, @Nullable Database db) {
    // Default: both the member and the group are written.
    writeMembership(membership, MembershipFormatOption.GROUP_AND_MEMBER, config, visibility, db);
  }

  public void writeMembership(Membership membership, MembershipFormatOption option,
      @Nullable MemberDetailsConfig config, MemberDetailsConfig.@Nullable Visibility visibility,
      @Nullable Database db) {
    // The group is written with basic fields only, so the database is not used for a moderator
    // check.
    writeMembership(membership, option.includeMembers, option.includegroups, false,
        config, visibility, db);
  }

  public void writeMembership(Membership membership, boolean includeMembers, boolean includeGroups,
      boolean groupAllSettings, @Nullable MemberDetailsConfig config,
      MemberDetailsConfig.@Nullable Visibility visibility, @Nullable Database db) {
    // The membership id is written only when set.
    this.out.startObject("membership");
    Long id = membership.getMemberForGroupID();
    if (id != null) {
      this.out.field("id", id);
    }
    this.out.field("email-listed", membership.getListed());
    this.out.field("notification", membership.getNotification().toString());
    this.out.field("status", membership.getStatus().toString());
    Role r = membership.getRole();
    if (r != null) {
      this.out.field("role", r.attribute());
    }
    if (membership.isDeleted()) {
      this.out.field("deleted", true);
    }

    // Only for subgroups
    String subgroups = membership.getSubgroupsAsString();
    // The subgroups fields are written only for memberships that have subgroups. Any setting not
    // inherited is listed in "override".
    if (subgroups != null) {
      this.out.field("subgroups", subgroups);
      String override = "";
      if (!membership.isInheritListed()) {
        override += "listed,";
      }
      if (!membership.isInheritNotification()) {
        override += "notification,";
      }
      if (!membership.isInheritRole()) {
        override += "role,";
      }
      if (!override.isEmpty()) {
        // The trailing comma is dropped. For example, not inheriting listed and role gives
        // "listed,role".
        this.out.field("override", override.substring(0, override.length() - 1));
      }
    }

    this.out.optionalField("created", membership.getCreated());
    if (includeMembers) {
      // The email is included when the member is listed or the visibility is anything but GROUP.
      // An unlisted member under GROUP visibility has no email written.
      writeMember(membership.getMember(),
          membership.getListed() || visibility != MemberDetailsConfig.Visibility.GROUP);
    }
    if (includeGroups) {
      Group group = membership.getGroup();
      // Written with asgroup false, so a project appears under "project". The database is used for
      // a moderator check only when all group settings are wanted.
      writeGroup(group, true, groupAllSettings, false, db);
    }
    // Details need both a config and a database. Shared configs load details by member, group
    // owner and details form, and the others use the membership's own details. A failed load
    // leaves the details null, so the fields are written without values.
    if (config != null && db != null) {
      // shared details based on owner/form ?
      MemberGroupDetails details = null;
      if (config.isShared()) {
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db,
              membership.getMember().getId(),
              membership.getGroup().getOwner(), membership.getGroup().getDetailsForm());
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load shared details for membership: {}",
              membership.getMemberForGroupID());
        }
      } else {
        details = membership.getMemberGroupDetails();
      }
      writeMembershipDetails(config, details, visibility);
    }
    this.out.endObject();
  }

  public void writeMembershipDetails(@Nullable MemberDetailsConfig config,
      @Nullable MemberGroupDetails details, MemberDetailsConfig.@Nullable Visibility visibility) {
    // The collection is always written, and it stays empty without a config. Positions 1 to
    // MAX_NB_FIELDS are checked in order.
    this.out.startCollection("details");
    if (config != null) {
      // A position is skipped when it is hidden for this visibility or has no field config.
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          MemberDetailsConfig.FieldConfig field = config.getFieldConfig(i);
          if (field != null) {
            String value = null;
            this.out.startObject("field");
            this.out.field("position", field.position());
            this.out.field("name", field.name());
            this.out.field("editable", field.isEditable());
            this.out.optionalField("title", field.getTitle());
            this.out.optionalField("type", field.getType());
            // A value is written only when details exist. Otherwise the field describes only the
            // configuration.
            if (details != null) {
              value = details.getField(i);
              this.out.optionalField("value", value, FieldOption.XML_TEXT);
            }
            this.out.endObject();
            // separate approach for csv: need output these columns as separate fields for values to be in separate columns
            // only output if value has been retrieved (ie. when details are shared)
            this.out.optionalField(field.name(), value, FieldOption.CSV_ONLY);
          }
        }
      }
    }
    // Closes the details collection, which is opened even when no field is visible.
    this.out.endCollection();
  }

  // Methods for PersistentTokens
  // ----------------------------------------------------------------------------------------

  public void writePersistentToken(PersistentToken token) {
    // The default includes the token value itself.
    writePersistentToken(token, true);
  }

  public void writePersistentToken(PersistentToken token, boolean includeToken) {
    // The id is written only when set. The lifetime is given in seconds.
    this.out.startObject("persistent-token");
    if (token.getId() != null) {
      this.out.field("id", token.getId());
    }
    this.out.field("scope", token.getScope());
    this.out.field("lifetime", token.maxAge(TimeUnit.SECONDS));
    this.out.optionalField("issued", token.getIssuedAt());
    this.out.optionalField("expires", token.getExpires());
    this.out.field("expired", token.hasExpired());
    // With includeToken false the token value is left out, while its scope, dates and data are
    // still written.
    if (includeToken) {
      this.out.optionalField("token", token.getActualToken());
    }
    this.out.optionalField("data", token.getData());

    // Not required to output client secret
    Client client = token.getClient();
    // The client is nested in its own form, and the token's member follows in the short form.
    if (client != null) {
      writeClient(client);
    }
    // Member
    Member member = token.getMember();
    if (member != null) {
      writeMember(member);
    }
    this.out.endObject();
  }

  // Methods for Subgroups
  // --------------------------------------------------------------------------------------------

  public void writeSubgroup(GroupForGroup group) {
    // A null listed value, or null role flags, is written as "inherit". Role flags that match no
    // SubGroupRole leave the role field out.
    String listed = Objects.toString(group.getListed(), "inherit");
    this.out.startObject("subgroup");
    this.out.field("id", group.getId());
    this.out.field("listed", listed);
    if (group.getRoleFlags() != null) {
      SubGroupRole role = SubGroupRole.forGroupForGroupFlags(group.getRoleFlags());
      if (role != null) {
        this.out.field("role", role.attribute());
      }
    } else {
      this.out.field("role", "inherit");
    }
    if (group.getNotification() != null) {
      // The stored notification is lowercased. A null notification is written as "inherit".
      this.out.field("notification", group.getNotification().toLowerCase());
    } else {
      this.out.field("notification", "inherit");
    }
    // The nested group is the relation's member group, written in the short group form.
    writeGroup(group.getMemberGroup());
    this.out.endObject();
  }

  // Methods for Supergroups
  // --------------------------------------------------------------------------------------------

  public void writeSupergroup(GroupForGroup group) {
    // Same layout as writeSubgroup, but under "supergroup".
    String listed = Objects.toString(group.getListed(), "inherit");
    this.out.startObject("supergroup");
    this.out.field("id", group.getId());
    this.out.field("listed", listed);
    if (group.getRoleFlags() != null) {
      SubGroupRole role = SubGroupRole.forGroupForGroupFlags(group.getRoleFlags());
      if (role != null) {
        this.out.field("role", role.attribute());
      }
    } else {
      this.out.field("role", "inherit");
    }
    if (group.getNotification() != null) {
      this.out.field("notification", group.getNotification().toLowerCase());
    } else {
      this.out.field("notification", "inherit");
    }
    // The nested group is the relation's group, not its member group, so it comes from the
    // opposite side of the relation to writeSubgroup.
    writeGroup(group.getGroup());
    this.out.endObject();
  }

  // Methods for URIs
  // -------------------------------------------------------------------------------------------

  public void writeURI(URI uri) {
    // Closes the object and has no database, so no folder sharing field is written.
    writeURI(uri, true, null);
  }

  public void writeURI(URI uri, boolean close) {
    // Without a database no folder sharing field is written. With close false the caller must end
    // the URI object.
    writeURI(uri, close, null);
  }

  /**
   * Writes URI.
   *
   * @param uri   URI to output
   * @param close should the object be closed
   * @param db    optional database object (used for shared folders)
   */
  public void writeURI(URI uri, boolean close, @Nullable Database db) {
    // Unlike writeExternalURI, this always writes the media type, has no archived, folder or
    // source fields, and writes the sharing field in all formats.
    this.out.startObject("uri");
    this.out.field("id", uri.getId());
    this.out.field("scheme", uri.getScheme());
    this.out.field("host", uri.getHost().getName());
    this.out.field("port", uri.getPort());
    this.out.field("path", URIRule.getURIPathForOutput(uri));
    this.out.field("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
    boolean external = URIs.isExternal(uri);
    this.out.field("external", external);
    // if folder, output the number of groups shared with
    if (!external && "folder".equals(uri.getType()) && db != null) {
      // More than one group gives "shared". If the query fails, the error is logged and the field
      // is left out.
      try {
        int groupCount = DatabaseQuery.getNumberGroupsByURIId(db, uri.getId());
        this.out.field("sharing", groupCount > 1 ? "shared" : "private");
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load shared groups for folder {}", uri.getId(), ex);
      }
    }

    this.out.optionalField("docid", uri.getDocID());
    this.out.field("mediatype", uri.getType());
    // The type is the second dash-separated part of the behavior, or nothing.
    String type = toType(uri);
    if (type != null) {
      this.out.field(external ? "urltype" : "documenttype", type);
    }
    this.out.optionalField("created", uri.getDateCreated());
    this.out.optionalField("modified", uri.getLastModified());
    this.out.optionalField("title", uri.getUserTitle());
    // An unknown size becomes -1, so only positive sizes are written.
    long size = toSize(uri);
    if (size > 0) {
      this.out.field("size", size);
    }
    String displayTitle = uri.getDisplayTitle();
    this.out.field("displaytitle", displayTitle, FieldOption.XML_ELEMENT);
    String desc = uri.getDescription();
    this.out.optionalField("description", desc, FieldOption.XML_ELEMENT);
    String[] labels = cleanLabels(uri.getLabels());
    if (labels.length > 0) {
      this.out.field("labels", labels, FieldOption.XML_ELEMENT);
    }
    if (close) {
      this.out.endObject();
    }
  }

  /**
   * Splits the behavior on '-' and returns the second part. "a-b-c" gives "b". A null behavior or
   * one with no dash gives null.
   */
  @Nullable
  private static String toType(URI uri) {
    String behavior = uri.getBehavior();
    if (behavior != null) {
      String[] beh = behavior.split("-");
      if (beh.length >= 2) {
        return beh[1];
      }
    }
    return null;
  }

  /**
   * -1 stands for an unknown size and is filtered out by the caller.
   */
  private static long toSize(URI uri) {
    Long size = uri.getSize();
    return size != null ? size.longValue() : -1L;
  }

  /**
   * The sharing details print themselves into the current object. Nothing is written when none are
   * returned.
   */
  public void writeURISharingDetails(Long uriid, UserDetails userdetails, Database db) {
    URISharing details = URIRule.getSharingDetails(uriid, userdetails, db);
    if (details != null) {
      details.print(this.out);
    }
  }


  // Methods for Webhooks
  // -----------------------------------------------------------------------------------------

  public void writeWebhook(Webhook webhook) {
    // Creation and modification dates are always written as ISO 8601 datetimes. Name, projects,
    // groups and events are left out when absent.
    this.out.startObject("webhook");
    if (webhook.getId() != null) {
      this.out.field("id", webhook.getId());
    }
    this.out.field("created", ISO8601.DATETIME.format(webhook.getDateCreated().getTime()));
    this.out.field("modified", ISO8601.DATETIME.format(webhook.getDateModified().getTime()));
    this.out.field("url", webhook.getURL());
    this.out.field("server", webhook.getServer());
    this.out.field("object", webhook.getObject().toString());
    this.out.field("format", webhook.getFormat().toString());
    this.out.field("insecuressl", webhook.getInsecureSSL());
    this.out.field("status", webhook.getStatus().toString());
    this.out.optionalField("name", webhook.getName());
    this.out.optionalField("projects", webhook.getProjects());
    this.out.optionalField("groups", webhook.getGroups());
    this.out.optionalField("events", webhook.getEvents());
    // The owning client is nested in its full client form.
    Client client = webhook.getClient();
    if (client != null) {
      writeClient(client);
    }
    this.out.endObject();
  }

  // Methods for Versions
  // --------------------------------------------------------------------------------------------

  public void writeVersion(XLink version) {
    // The version's name is its content title, and its date is always written.
    this.out.startObject("version");
    this.out.field("id", version.getId());
    this.out.field("name", version.getContentTitle());
    this.out.field("created", ISO8601.format(version.getDate().getTime(), ISO8601.DATETIME));

    // publication id
    Collection<XLinkForAttachedXLink> att = version.getAttached();
    // The publication id is the content title of the first attached XLink only.
    if (!att.isEmpty()) {
      this.out.field("publicationid",
          att.iterator().next().getAttachedXLink().getContentTitle());
    }
    // author
    Member author = version.getMember();
    // The author is written in a short form: id, names and full name only, with no username or
    // status.
    if (author != null) {
      this.out.startObject("author");
      this.out.field("id", author.getId());
      this.out.optionalField("firstname", author.getFirstName());
      this.out.optionalField("surname", author.getSurname());
      this.out.field("fullname", MemberRule.getFullName(author), FieldOption.XML_ELEMENT);
      this.out.endObject();
    } else if (version.getAuthorName() != null) {
      this.out.startObject("author");
      this.out.field("fullname", version.getAuthorName(), FieldOption.XML_ELEMENT);
      this.out.endObject();
    }
    // description
    for (Content content : version.getContentsCol()) {
      // Each non-empty content writes its own "description" field, so a version with several
      // contents repeats it.
      String data = content.getData();
      if (data != null && !data.isEmpty()) {
        this.out.field("description", data, FieldOption.XML_ELEMENT);
      }
    }
    // labels
    this.out.field("labels", cleanLabels(Labels.getLabels(version)), FieldOption.XML_ELEMENT);
    this.out.endObject();
  }

  // Methods for Workflows
  // -----------------------------------------------------------------------------------------

  /**
   * Write workflow.
   *
   * @param xlinks        the XLinks in reverse order
   * @param comments      true to output comments in JSON
   * @param statusChanged true to include status changed date
   * @param uri           optional URI (for external)
   * @param releaseid     optional release id (for older versions of docs)
   */
  public void writeWorkflow(List<XLink> xlinks, boolean comments, boolean statusChanged,
      @Nullable URI uri, @Nullable Long releaseid) {
    // The list is walked from its last element to its first. The first element reached whose id is
    // not above releaseid, or the very last element when releaseid is null, becomes the latest
    // entry. The walk then goes on while the status stays the same, so statuschanged is the date
    // of the earliest element in that unbroken run.
    Date statusChangedDate = null;
    XLink latest = null;
    boolean found = false;
    for (int i = xlinks.size() - 1; i >= 0; i--) {
      XLink wf = xlinks.get(i);
      if (!found && (releaseid == null || wf.getId() <= releaseid)) {
        latest = wf;
        found = true;
      }
      if (found) {
        // Example: statuses open, open, closed, closed at indexes 0 to 3 with no release id. The
        // latest is index 3, the walk stops at index 1, and the date is index 2's. A null latest
        // status matches everything, which gives index 0's date.
        String status = latest.getStatus();
        if (status == null || status.equals(wf.getStatus())) {
          statusChangedDate = wf.getDate();
        } else {
          break;
        }
      }
    }
    // An empty list, or a release id below every id, still writes an empty workflow object.
    this.out.startObject("workflow");
    if (latest != null) {
      // The id is the thread root's, not the latest entry's.
      this.out.field("id", XLinks.getThreadRoot(latest).getId());
      this.out.field("status", latest.getStatus());
      this.out.optionalField("priority", latest.getPriority());
      this.out.optionalField("due", latest.getDueDate());
      if (statusChanged) {
        this.out.optionalField("statuschanged", statusChangedDate);
      }
      Member assigned = latest.getAssignedTo();
      if (assigned != null) {
        writeMember(assigned, false, "assignedto", latest.getAssignedDate());
      }
    }
    // The URI object is closed before the comments collection starts.
    if (uri != null) {
      writeURI(uri);
    }
    // Every XLink is written in list order with the default comment form, which has no database
    // and no emails.
    if (comments) {
      this.out.startCollection("comments", CollectionOption.JSON_ONLY);
      for (XLink xlink : xlinks) {
        writeComment(xlink);
      }
      this.out.endCollection();
    }
    this.out.endObject();
  }

  // Methods for memberdata
  // ----------------------------------------------------------------------------------------

  public void writeMemberData(XLink xl) {
    // The modified date falls back to the creation date when unset.
    Date created = xl.getDate();
    Date modified = xl.getModifiedDate() != null ? xl.getModifiedDate() : xl.getDate();
    this.out.startObject("memberdata");
    this.out.field("id", xl.getId());
    this.out.field("name", xl.getType());
    this.out.optionalField("title", xl.getContentTitle());
    this.out.optionalField("created", created);
    this.out.optionalField("modified", modified);
    // content type
    // need to get details from content
    Iterator<Content> contents = xl.getContents();
    // Only the first content is measured. The length is in bytes: text data encoded as UTF-8,
    // otherwise the binary data, and -1 when there is neither. For example, "é" counts as 2.
    if (contents.hasNext()) {
      Content content = contents.next();
      // field length
      String mediatype = content.getType();
      byte[] bytes = content.getData() != null ? content.getData().getBytes(StandardCharsets.UTF_8)
          : content.getBinaryData();
      int length = bytes != null ? bytes.length : -1;
      this.out.field("mediatype", mediatype);
      this.out.field("length", length);
    }

    // The entry counts as public when its type starts with "public-".
    this.out.field("public", xl.getType().startsWith("public-"));
    if (xl.getMember() != null) {
      this.out.field("memberid", xl.getMember().getId());
    }
    this.out.endObject();
  }

  // Methods for Authenticator
  // ----------------------------------------------------------------------------------------

  public void writeAuthenticator(Authenticator authenticator) {
    // Confidential data is written only for unverified authenticators. A null value becomes an
    // empty string.
    this.out.startObject("authenticator");
    this.out.field("id", authenticator.getId());
    this.out.field("member", authenticator.getMemberId());
    this.out.field("public-id", authenticator.getPublicId());
    if (!authenticator.isVerified()) {
      String data = ConfidentialData.getData(authenticator);
      this.out.field("data", data != null ? data : "");
    }
    this.out.optionalField("name", authenticator.getName());
    this.out.field("type", authenticator.getType());
    this.out.field("created", ISO8601.format(authenticator.getCreated().getTime(), ISO8601.DATETIME));
    this.out.optionalField("last-used", authenticator.getLastUsed());
    this.out.field("verified", authenticator.isVerified());
    // Only parameter keys made of letters, digits, '_' or '-' are written. A key such as "a.b" is
    // skipped.
    Map<String, String> parameters = authenticator.getParametersAsMap();
    if (!parameters.isEmpty()) {
      this.out.startObject("parameters");
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        if (entry.getKey().matches("^[a-zA-Z0-9_-]+$")) {
          this.out.field(entry.getKey(), entry.getValue());
        }
      }
      this.out.endObject();
    }
    this.out.endObject();
  }

  @Override
  public void flush() {
    // Flushes the wrapped printer.
    this.out.flush();
  }

  /**
   * Splits on commas. String.split drops trailing empty parts, and the empty parts that remain are
   * removed later. For example, "a,,b," gives "a" and "b". Spaces are kept, so "a, b" gives "a"
   * and " b".
   */
  private static String[] cleanLabels(@Nullable String labels) {
    return labels != null && !labels.isEmpty() ? cleanLabels(labels.split(",")) : new String[] {};
  }

  /**
   * A null or empty array gives an empty array without building a list.
   */
  private static String[] cleanLabels(String @Nullable [] labels) {
    return labels != null && labels.length != 0 ? cleanLabels(Arrays.asList(labels))
                                                  : new String[] {};
  }

  /**
   * @return list of string cleaned by removing all empty strings
   */
  private static String[] cleanLabels(@Nullable List<String> labels) {
    // A null list gives an empty array. Otherwise only empty strings are removed, and order and
    // duplicates are kept.
    if (labels == null) {
      return new String[] {};
    }
    return labels.stream().filter(l -> !l.isEmpty()).toArray(String[]::new);
  }

}

package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Static utility class for rules relating to XLinks.
 *
 */
public final class XLinkRule {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkRule.class);

  /**
   * Xlink content role Archive.
   */
  public static final String ARCHIVE_ROLE = "Archive";

  /**
   * Xlink content role Comment.
   */
  public static final String COMMENT_ROLE = "Comment";

  /**
   * Xlink content role File Attachment
   */
  public static final String FILE_ATTACHMENT_ROLE = "File Attachment";

  /**
   * Xlink content role Workflow.
   */
  public static final String WORKFLOW_ROLE = "Workflow";

  private XLinkRule() {
  }

  /**
   * Sets all the reverse XRefs for the given id and fragment to archived status and
   * also sets the fragment datestamps
   *
   * @param db   the database connection
   * @param uri  the uri id
   * @param fragment the fragment id
   * @param group the source group
   * @param modified the date for modification
   * @throws QueryFailedException query failed
   */
  public static void archiveReverseXRefsForFragment(Database db, URI uri,
    String fragment, Group group, Date modified) throws QueryFailedException {

    Collection<XLink> xrefs = DatabaseQuery.getReverseXRefsByURIFragmentGroup(db, uri, fragment, group);

    for (XLink xref : xrefs) {
      // archive
      xref.setStatus("Documentation-Old");
      xref.setStatusChangedDate(modified);

      // update timestamps
      Collection<LocatorForXLink> lfxs = xref.getLocatorsForXLinkCol();
      for (LocatorForXLink lfx : lfxs) {
        // Only the source side of a manual reverse link has its document timestamp updated.
        if ("xref-source-manual-link".equals(lfx.getRole())) {
          // Update the date of the first and only reverse xref type
          Locator loc = lfx.getLocator();
          if (loc != null) {
            URI u = loc.getURI();
            if (u != null) {
              u.setLastModified(modified);
            }
          }
        }
      }
    }
  }

  /**
   * Archives the XLink.
   *
   * @param xlink
   *          the XLink to archive
   * @return true if the XLink can be archived, otherwise false
   */
  public static boolean archiveXLink(XLink xlink) {
    // Archive the xlink
    boolean archived = false;
    // A null role becomes "Archive", and other roles get the "archive-" prefix, so unarchiveXLink
    // can reverse either form.
    String role = xlink.getContentRole();
    if (role == null) {
      xlink.setContentRole(ARCHIVE_ROLE);
      archived = true;
    } else if (!role.startsWith("archive-") && !ARCHIVE_ROLE.equals(role)
        && !"Description".equals(role)) {
      xlink.setContentRole("archive-" + role);
      archived = true;
    }

    return archived;
  }

  /**
   * Returns the author's name, from the {@link Member} if present, or from the
   * XLink {@code authorName} field.
   *
   * @param xlink the XLink from which to get the name
   * @return the real or anon author
   */
  public static String getAuthorName(XLink xlink) {
    return xlink.getMember() != null ?
      MemberRule.getFullName(xlink.getMember()) :
      xlink.getAuthorName();
  }

  /**
   * Returns all the Groups for the XLink.
   *
   * @param xlink the xLink
   * @return refreshed group list
   */
  public static Collection<Group> getGroups(XLink xlink) {
    Collection<Group> groups = new ArrayList<>();
    Iterator<GroupForXLink> i = xlink.getGroupsForXLink();
    while (i.hasNext()) {
      GroupForXLink gfx = i.next();
      groups.add(gfx.getGroup());
    }
    return groups;
  }

  /**
   * Retrieves the Main Group for this XLink.
   *
   * @param xlink the XLink for which to retrieve the main group.
   * @return the main {@link Group} for this XLink.
   */
  public static @Nullable Group getMainGroup(XLink xlink) {
    return getMainGroup(getGroups(xlink));
  }

  /**
   * Gets the main group name from the XLink.
   *
   * @param xlink the XLink
   *
   * @return name of the main group for XLink
   */
  public static String getMainGroupName(XLink xlink) {
    Group main = getMainGroup(xlink);
    if (main == null) {
      return "";
    }
    return main.getName();
  }

  /**
   * Finds the main group in the collection, returning the first found that is
   * not an admin or public group.
   *
   * @param groups groups in which to find main group
   * @return the group that is not admin or a public one
   */
  public static @Nullable Group getMainGroup(Collection<Group> groups) {
    Objects.requireNonNull(groups, "No groups specified");
    for (Group group: groups) {
      // The first group that is neither admin nor public wins, so the result depends on the
      // collection's order; none qualifying gives null.
      if (!GroupRule.isAdminGroup(group.getName()) &&
              !GroupRule.isPublicGroup(group.getName())) {
        return group;
      }
    }
    return null;
  }

  /**
   * Add the xlink to the URI and fragment or to the new xlink if replying.
   *
   * @param db      JDBC Database connection
   * @param xl      new xlink
   * @param uri     URI of document content
   * @param locFrag fragment id of document content
   * @param replyToId XLink id of the XLink that this is a reply to
   * @throws com.obvavik.db.DatabaseException
   *           when a DB error occurs inserting data.
   */
  public static void addXLink(Database db, XLink xl, URI uri, String locFrag, @Nullable Long replyToId)
      throws DatabaseException {
    if (replyToId != null) {
      XLink replyTo = DatabaseQuery.getXLinkById(db, replyToId);
      XLink threadRoot = XLinks.getThreadRoot(replyTo);
      threadRoot.addReplies(xl);
    } else {
      LocatorRule.addXLinkToLocator(db, xl, uri, locFrag);
    }
  }

  /**
   * Create and set the groups for XLink. If values don't match groups
   * in the database skip and if no admin add to admin group.
   *
   * @param db      JDBC Database connection
   * @param xlink   XLink to add creation
   * @param groups  group names of new XLink
   * @return true is the xlink is for a public group
   * @throws com.obvavik.db.DatabaseException
   *          group insert error
   */
  public static boolean addGroups(Database db, XLink xlink, String @Nullable [] groups)
      throws DatabaseException {
    boolean isPublic = false;
    boolean adminAdded = false;

    // Names with no matching group are skipped silently.
    if (groups != null) {
      for (String name : groups) {
        Group group = DatabaseQuery.getGroupByName(db, name);
        if (group != null) {
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          gfx = gfx.insert(db);
          if (GroupRule.isAdminGroup(name)) {
            adminAdded = true;
          }
          if (group.hasFlag('p')) {
            isPublic = true;
          }
        }
      }
    }
    // add to admin if missing
    if (!adminAdded) {
      Group admin = DatabaseQuery.getAdminGroup(db);
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(admin);
      xlink.addGroupsForXLink(gfx);
      gfx = gfx.insert(db);
    }

    return isPublic;
  }

  /**
   * Sets the groups for the XLink.
   *
   * @param db JDBC Database connection
   * @param xlink XLink the xlink
   * @param groups List of groups to set the link to
   *
   * @return true if groups is public
   *
   * @throws com.obvavik.db.DatabaseException
   *      If an error occurs adding group
   */
  public static boolean addGroups(Database db, XLink xlink, @Nullable Collection<Group> groups)
      throws DatabaseException {
    boolean isPublic = false;
    boolean adminAdded = false;
    Collection<Group> currentGroups = getGroups(xlink);
    if (groups != null) {
      for (Group group : groups) {
        // Groups already on the xlink are not inserted again, but still count towards the public
        // flag.
        if (!currentGroups.contains(group)) {
          GroupForXLink gfx = GroupForXLink.create(db);
          gfx.setGroup(group);
          xlink.addGroupsForXLink(gfx);
          gfx = gfx.insert(db);
          if (GroupRule.isAdminGroup(group.getName())) {
            adminAdded = true;
          }
        }
        // A public result counts any 'p' flagged group in the given list, even one already
        // present.
        if (group.hasFlag('p')) {
          isPublic = true;
        }
      }
    }
    // add to admin if missing
    if (!adminAdded) {
      Group admin = DatabaseQuery.getAdminGroup(db);
      // The admin group is only inserted when the xlink lacks it, even if the given list omitted
      // it.
      if (!currentGroups.contains(admin)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(admin);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
      }
    }

    return isPublic;
  }

  /**
   * Modifies the groups on the xlinks on the uri via the groups string values.
   * Skips over xlinks not in the current group. Groups are added to top level
   * xlinks and their replies.
   *
   * @param db          JDBC database connection
   * @param uri         URI of content
   * @param currentGrp  group of current xlink
   * @param groups      array of group ids or names in the database
   * @param lfxPredicate predicate for filtering locator for xlinks
   * @return list of xlink ids that have been modified
   * @throws com.obvavik.db.DatabaseException
   */
  public static List<Long> modifyGroupsByURI(Database db, URI uri, Group currentGrp,
      String[] groups, @Nullable Predicate lfxPredicate)
      throws DatabaseException {
    Collection<Group> addGroups = new ArrayList<>();
    for (String value : groups) {
      if (value == null || value.isEmpty()) {
        continue;
      }
      // lookup group by id or name
      Group group = null;
      // Values starting with a digit are tried as ids first and looked up by name when parsing or
      // lookup fails, so a group named like "2024team" still resolves by name.
      if (value.matches("^\\d.*?$")) {
        try {
          group = DatabaseQuery.getGroupById(db, Long.parseLong(value));
        } catch (NumberFormatException e) {
          group = null;
        }
      }
      // find the group by name
      if (group == null) {
        group = DatabaseQuery.getGroupByName(db, value);
      }

      if (group != null) {
        addGroups.add(group);
      }
    }
    return modifyGroupsByURI(db, uri, currentGrp, addGroups, lfxPredicate);
  }

  /**
   * Modifies the groups on the xlinks on the uri via the group values. Skips
   * over xlinks not in the current group. Groups are added to top level xlinks
   * and their replies.
   *
   * @param db          JDBC database connection
   * @param uri         URI of content
   * @param currentGrp  group of current xlink
   * @param addGrpc     groups to set on the xlinks
   * @param lfxPredicate predicate for filtering locator for xlinks
   * @return list of xlink ids that have been modified
   * @throws com.obvavik.db.DatabaseException
   */
  public static List<Long> modifyGroupsByURI(Database db, URI uri, @Nullable Group  currentGrp,
      Collection<Group> addGrpc, @Nullable Predicate lfxPredicate)
      throws DatabaseException {
    List<Long> xlinkIds = new ArrayList<>();
    // With no groups to add nothing changes; otherwise the admin group is appended to the caller's
    // collection, which must therefore be modifiable.
    if (addGrpc.isEmpty()) {
      return xlinkIds;
    }
    Group group = DatabaseQuery.getAdminGroup(db);
    addGrpc.add(group);

    for (@SuppressWarnings("unchecked")
    Iterator<Locator> loci = uri.getLocators(); loci.hasNext();) {
      Locator loc = loci.next();
      for (@SuppressWarnings("unchecked")
      Iterator<LocatorForXLink> lfxi = lfxPredicate == null ? loc.getXLinksForLocator() : loc.getXLinksForLocator(lfxPredicate); lfxi.hasNext();) {
        //Filter xlinks not belonging to current group
        LocatorForXLink lfx = lfxi.next();
        XLink xl = lfx.getXLink();
        Collection<Group> curGrpc = getGroups(xl);
        // A null current group applies the change to every xlink on the URI.
        if (currentGrp == null || curGrpc.contains(currentGrp)) {
          modifyGroups(db, xl, addGrpc);
          xlinkIds.add(xl.getId());
        }
        // check replies
        for (@SuppressWarnings("unchecked") Iterator<XLink> replies = (Iterator<XLink>)xl.getReplies(); replies.hasNext();) {
          XLink reply = replies.next();
          curGrpc = getGroups(reply);
          if (currentGrp == null || curGrpc.contains(currentGrp)) {
            modifyGroups(db, reply, addGrpc);
            xlinkIds.add(reply.getId());
          }
        }
      }
    }
    return xlinkIds;
  }

  /**
   * Copy an XLink so that the copy is as if the user had made it.
   *
   * @param db     JDBC Database connection
   * @param xlink  XLink to be copied
   * @return Copy of XLink
   * @throws com.obvavik.db.DatabaseException  if copy cannot be created
   */
  public static XLink copyXLink(Database db, XLink xlink) throws DatabaseException {
    return copyXLinkWithGroups(db, xlink, getGroups(xlink));
  }

  /**
   * Copy an XLink so that the copy is as if the user had made it with specified
   *  groups.
   *
   * @param db     JDBC Database connection
   * @param xlink  XLink to be copied
   * @param groups Group to make the copy for
   * @return Copy of XLink
   * @throws com.obvavik.db.DatabaseException  if copy cannot be created
   */
  public static XLink copyXLinkWithGroups(Database db, XLink xlink, Collection<Group> groups)
      throws DatabaseException {
    Objects.requireNonNull(xlink, "Cannot copy null xlink");

    XLink copy = XLink.create(db);
    copy.setAccepted(xlink.getAccepted());
    copy.setAssignedDate(xlink.getAssignedDate());
    copy.setAssignedTo(xlink.getAssignedTo());
    copy.setAuthorEmail(xlink.getAuthorEmail());
    copy.setAuthorName(xlink.getAuthorName());
    copy.setAuthorOnly(xlink.getAuthorOnly());
    copy.setContentRole(xlink.getContentRole());
    copy.setContentTitle(xlink.getContentTitle());
    copy.setDate(xlink.getDate());
    copy.setDueDate(xlink.getDueDate());
    copy.setExternalUserId(xlink.getExternalUserId());
    copy.setMember(xlink.getMember());
    copy.setModeratorOnly(xlink.getModeratorOnly());
    copy.setModifiedBy(xlink.getModifiedBy());
    copy.setModifiedDate(xlink.getModifiedDate());
    copy.setPriority(xlink.getPriority());
    copy.setProperties(xlink.getProperties());
    copy.setStatus(xlink.getStatus());
    copy.setStatusChangedBy(xlink.getStatusChangedBy());
    copy.setStatusChangedDate(xlink.getStatusChangedDate());
    copy.setType(xlink.getType());

    addGroups(db, copy, groups);

    Iterator<Content> conti = (Iterator<Content>)xlink.getContents();
    while (conti.hasNext()) {
      Content cont = conti.next();
      Content contentCopy = Content.create(db);
      contentCopy.setBinaryData(cont.getBinaryData());
      contentCopy.setData(cont.getData());
      contentCopy.setType(cont.getType());
      copy.addContents(contentCopy);
    }

    return copy;
  }

  /**
   * Deletes the xlink and all its replies, removing its locators.
   *
   * @param xlink  xlink to delete
   * @param db     JDBC Database connection
   * @return ids for deleted comment or file attachment xlinks
   * @throws com.obvavik.db.DatabaseException
   *          when xlink cannot be deleted
   */
  public static Collection<Long> deleteXLink(Database db, XLink xlink)
      throws DatabaseException {
    return deleteXLink(db, xlink, false);
  }

  /**
   * Deletes the xlink and all its replies.
   *
   * @param xlink  xlink to delete
   * @param db     JDBC Database connection
   * @param uriXlink If the xlink is to remove a URI (such as through merge)
   *
   * @return ids for deleted comment or file attachment xlinks
   * @throws com.obvavik.db.DatabaseException
   *          when xlink cannot be deleted
   */
  public static Collection<Long> deleteXLink(Database db, XLink xlink, boolean uriXlink)
      throws DatabaseException {
    Collection<Long> ids = new ArrayList<>();
    if ((COMMENT_ROLE.equals(xlink.getContentRole())
          || FILE_ATTACHMENT_ROLE.equals(xlink.getContentRole()))) {
      // Only comment and file attachment ids are reported, for the xlink and its replies alike.
      ids.add(xlink.getId());
    }
    // Since we delete the whole tree, we don't need the thread end anymore
    xlink.setThreadEnd(null);
    // Get replies and remove them from the parent.
    for (Iterator<XLink> replies = xlink.getReplies(); replies.hasNext();) {
      XLink reply = replies.next();
      if ((COMMENT_ROLE.equals(reply.getContentRole())
          || FILE_ATTACHMENT_ROLE.equals(reply.getContentRole()))) {
        ids.add(reply.getId());
      }
      xlink.removeReplies(reply);
      // Delete as well
      reply.delete(db);
      reply = null;
    }
    // Completely delete the xlink object
    if (!uriXlink) {
      removeXLink(db, xlink, true);
    }

    xlink.delete(db);
    return ids;
  }

  /**
   * Deletes the xlink, moving its replies to the given locator if any.
   *
   * @param db      JDBC connection
   * @param tr      the current transaction
   * @param xlink   xlink to delete
   * @param locator next subdoc locator for the replies or null
   * @throws DatabaseException
   */
  public static void deleteXLink(Database db, Transaction tr, XLink xlink, @Nullable Locator locator)
      throws DatabaseException {
    XLink threadRoot = XLinks.getThreadRoot(xlink);
    if (locator != null) {
      moveReplies(db, xlink, locator);
    }

    removeXLink(db, xlink, true);
    for (Content c : xlink.getContentsCol()) {
      c.delete(db);
    }
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      gfx.delete(db);
    }
    // Update thread end if the current xlink is the thread end
    if (!xlink.equals(threadRoot) && xlink.equals(threadRoot.getThreadEnd())) {
      updateThreadEnd(threadRoot);
    }
    xlink.setThreadEnd(null);

    // If the move has partially failed, any locators that have been moved will
    // have been committed and this is the safest place for the commit. We can't
    // rollback after when the locators are no longer attached to the xlink!
    tr.commitAndStart();

    xlink.delete(db);
  }

  /**
   * Move replies to next xlink
   *
   * @param db      JDBC connection
   * @param xlink   xlink
   * @param locator next subdoc locator
   * @return the new source xlink or null if none
   * @throws DatabaseException
   */
  public static @Nullable XLink moveReplies(Database db, XLink xlink, Locator locator) throws DatabaseException {
    Collection<XLink> replies = xlink.getRepliesCol();
    // The first reply becomes the new thread root on the target locator and the remaining replies
    // are re-parented under it.
    XLink firstReply = (replies != null && !replies.isEmpty()) ? replies.iterator().next() : null;
    if (firstReply != null) {
      LocatorRule.addXLinkToLocator(db, firstReply, locator);
      if (replies != null) {
        for (XLink reply : replies) {
          if (!reply.getId().equals(firstReply.getId())) {
            firstReply.addReplies(reply);
            xlink.removeReplies(reply);
          }
        }
      }
      // Remove this thread end
      xlink.removeReplies(firstReply);
      // The new root's thread end must be recomputed because its replies changed.
      updateThreadEnd(firstReply);
    }
    return firstReply;
  }

  /**
   * Sets the thread end to the latest accepted, non-archived reply, or the root itself.
   *
   * @param root The root comment of the thread.
   */
  public static void updateThreadEnd(XLink root) {
    XLink end = root;
    Collection<XLink> replies = root.getRepliesCol();
    // The end is the reply with the highest id among accepted, non-archived replies; ids are
    // treated as creation order. With no qualifying reply the root is its own end.
    for (XLink reply : replies) {
      if (!XLinks.isArchived(reply)
          && reply.isAccepted()
          && reply.getId().compareTo(end.getId()) > 0) {
        end = reply;
      }
    }
    root.setThreadEnd(end);
  }

  /**
   * Returns true if the XLink is a task.
   * <p>
   * This method checks the thread end of the thread, or the thread root if there is no thread end.
   *
   * @param xl the XLink
   * @return true if the XLink is a task otherwise false
   */
  public static boolean isTask(@Nullable XLink xl) {
    if (xl == null) return false;
    XLink root = XLinks.getThreadRoot(xl);
    XLink end = root.getThreadEnd();
    // Only the thread end decides task status when it exists; the root is consulted only when no
    // end is set.
    if (end != null)
      return hasStatusAcceptedAndNotArchived(end);
    return hasStatusAcceptedAndNotArchived(root);
  }

  private static boolean hasStatusAcceptedAndNotArchived(XLink xl) {
    return xl.getStatus() != null
        && xl.isAccepted()
        && !XLinks.isArchived(xl);
  }

  /**
   * Indicates whether an XLink can be indexed.
   *
   * @param xlink The XLink
   * @return true if the XLink can be indexed otherwise false
   */
  public static boolean isIndexable(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    return COMMENT_ROLE.equals(role) ||
        FILE_ATTACHMENT_ROLE.equals(role) ||
        ("archive-"+COMMENT_ROLE).equals(role) ||
        ("archive-"+FILE_ATTACHMENT_ROLE).equals(role) ||
        WORKFLOW_ROLE.equals(role);
  }

  /**
   * Returns true if the XLink is in a public group
   *
   * @param xlink - the XLink to check
   * @return true if the XLink is a public group
   */
  @SuppressWarnings("unchecked")
  public static boolean isPublic(XLink xlink) {
    Iterator<GroupForXLink> grpi = xlink.getGroupsForXLink();
    while (grpi.hasNext()) {
      GroupForXLink gfxl = grpi.next();
      Group group = gfxl.getGroup();
      if (group.hasFlag('p'))
        return true;
    }
    return false;
  }

  /**
   * Parses the given String as a due date, i.e., either a calendar date which
   * will be interpreted as 6pm on that date or a date-time string.
   *
   * @param dueDate the String value to parse as a due date.
   * @return Date the parsed calendar date or date-time
   *
   * @throws ParseException if the String was not parsable
   */
  public static Date parseDueDate(String dueDate) throws ParseException {
    // A 10 character value is taken as a calendar date such as "2000-01-31", moved to 18:00 by
    // adding 18 × 3600 × 1000 = 64,800,000 ms to its parsed midnight. Any other length must be a
    // full date-time.
    if (dueDate.length() == 10) {
      int eighteen_hours = (18 * 3600 * 1000);
      Date date = ISO8601.CALENDAR_DATE.parse(dueDate);
      date.setTime(date.getTime() + eighteen_hours);
      return date;
    }
    return ISO8601.DATETIME.parse(dueDate);
  }

  /**
   * Returns whether an XLink belongs to a certain group.
   *
   * @param xl the XLink to check
   * @param group the group or null
   * @return true if the group is not null and the XLink belongs to that group
   */
  public static boolean belongsToGroup(@Nullable XLink xl, @Nullable Group group) {
    if (xl == null || group == null)
      return false;

    for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) {
      if (gfx.getGroup().getId().longValue() == group.getId().longValue())
        return true;
    }

    return false;
  }

  /**
   * Modifies the groups to the current value.
   *
   * <p>
   * Note: this method should only be used when the new groups are different from the current one.
   *
   * @param db   the database connection
   * @param xlink   the XLink
   * @param groups     the new groups
   *
   * @return true if the groups is public
   *
   * @throws DatabaseException if an error occurs
   */
  public static boolean modifyGroups(Database db, XLink xlink, Collection<Group> groups) throws DatabaseException {
    boolean isPublic = false;
    // get current groups
    Collection<Group> currentGroups = getGroups(xlink);
    // add to admin if missing
    Collection<Group> modifiableGroups = new ArrayList<>(groups);
    if (!GroupRule.containsAdminGroup(modifiableGroups)) {
      modifiableGroups.add(DatabaseQuery.getAdminGroup(db));
    }
    // add groups
    for (Group group : modifiableGroups) {
      // Public groups are never added here, though a public group the xlink already has is kept by
      // the removal pass.
      if (GroupRule.isPublicGroup(group.getName()))
        continue;
      if (!currentGroups.contains(group)) {
        GroupForXLink gfx = GroupForXLink.create(db);
        gfx.setGroup(group);
        xlink.addGroupsForXLink(gfx);
        gfx = gfx.insert(db);
        // The current list is updated so a duplicate in the new groups is inserted only once.
        currentGroups.add(group);
      }
      if (group.hasFlag('p')) {
        isPublic = true;
      }
    }
    // remove groups if not in new list
    for (Iterator<GroupForXLink> curi = xlink.getGroupsForXLink(); curi.hasNext();) {
      GroupForXLink gfx = curi.next();
      Group group = gfx.getGroup();
      if (!modifiableGroups.contains(group)) {
        xlink.removeGroupsForXLink(gfx);
        gfx.delete(db);
        gfx = null;
      }
    }
    return isPublic;
  }

  /**
   * Removes the locators and replies for the XLink.
   *
   * <p>Attachments will be deleted if any
   *
   * @param xlink         the XLink to remove
   * @param allLocators   remove all other locators
   * @param db            Database connection
   * @throws DatabaseException
   */
  public static void removeXLink(Database db, XLink xlink, boolean allLocators) throws DatabaseException {
    XLink threadRoot = XLinks.getThreadRoot(xlink);
    // A reply is only detached from its root; its locators are left as they are.
    if (xlink != threadRoot) { // is a reply
      threadRoot.removeReplies(xlink);
    } else if (allLocators) {
      LocatorRule.removeAllXLinkLocators(db, xlink);
    } else {
      // delete attachments
      LocatorForXLink locfxl = LocatorRule.getLocatorForXLinkByXLink(xlink);
      Locator loc = locfxl.getLocator();
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      // This removes the xlink from its own replies, which leaves only its main locator detached.
      xlink.removeReplies(xlink);
      locfxl.delete(db);
      locfxl = null;
    }
  }

  /**
   * Removes the attachment locators (those with a role) for the XLink.
   *
   * @param xlink         the XLink to remove the attachments from
   * @param db            Database connection
   * @throws DatabaseException
   */
  public static void removeAttachments(Database db, XLink xlink) throws DatabaseException {
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();
      // Locators with a null role are the main link and stay; only role-bearing locators count as
      // attachments.
      if (locfxl.getRole() != null) {
        xlink.removeLocatorsForXLink(locfxl);
        loc.removeXLinksForLocator(locfxl);
        locfxl.delete(db);
        locfxl = null;
      }
    }
  }

  /**
   * Puts all the attachments of from in to.
   *
   * @param from         the XLink to take the attachments from
   * @param to           the Xlink to put the attachments in.
   */
  public static void moveAttachments(XLink from, XLink to) {
    Iterator<LocatorForXLink> loci = from.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      if (locfxl.getRole() != null) {
        to.addLocatorsForXLink(locfxl);
        from.removeLocatorsForXLink(locfxl);
      }
    }
  }

  /**
   * Returns the groups for the xref. The groups comprise the edit groups for the
   * source group (e.g. reverse xref) and the edit groups for the target group.
   *
   * @param xref The xref
   * @param group The current group
   * @param db Database connection
   *
   * @return collection of the groups for this xref
   *
   * @throws DatabaseException if an error occurs while querying the database
   */
  public static Collection<Group> getXRefGroups(XLink xref, Group group, Database db)
      throws DatabaseException {
    URI source = null;
    URI target = null;
    // Default to reverse link which will only have one source and target
    boolean reverselink = true;

    for (LocatorForXLink lfx : xref.getLocatorsForXLinkCol()) {
      URI uri = ((Locator) lfx.getLocator()).getURI();
      // Roles containing "xref-source" mark the source; any other or null role is the target.
      if (lfx.getRole() == null || !lfx.getRole().contains("xref-source")) {
        target = uri;
      } else {
        // If role is xref-source (not xref-source-manual-link) it's not the reverse xref
        if (lfx.getRole().equals("xref-source"))
          reverselink = false;
        source = uri;
      }
    }
    // A malformed xref is only logged; processing continues with the null source or target.
    if (source == null || target == null) {
      LOGGER.error("Found invalid XRef XLink (id {}) with no source or target", xref.getId());
    }

    Collection<Group> groups = new ArrayList<>(GroupRule.getEditGroups(db, group, source));

    // Add target edit groups if the xref is not external
    // Add only for reverse xref type as the default type only exists to modify and not for the
    //  double of the user relation display
    if (target != null && reverselink && !target.isExternal()) {
      Collection<Group> targetGroups = GroupRule.getEditGroups(db, group, target);
      for (Group gp : targetGroups) {
        if (!groups.contains(gp)) {
          groups.add(gp);
        }
      }
    }

    return groups;
  }

  /**
   * Returns the version name.
   *
   * @param db the database connection
   * @param uri the id of the document or attachment
   * @param versionid the version id
   * @param pub the publication that the uri belongs to if any
   *
   * @return the name of the version
   */
  public static String getVersionName(Database db, URI uri, @Nullable Long versionid, @Nullable Publication pub)
    throws QueryFailedException {

    // Null or negative ids mean the current version and 0 the original input.
    if (versionid == null || versionid < 0) return "current";
    if (versionid == 0) return "original";

    // Releases are scanned in the order returned; the first one whose id is at least the requested
    // id supplies the name, so an id between releases resolves to the next later release.
    Collection<XLink> versions = URIRule.getReleasesForURI(db, uri, pub, 1, -1, null);
    for (XLink xl : versions) {
      if (xl.getId() >= versionid)
        return xl.getContentTitle();
    }

    // An id beyond every release is reported as the current version.
    return "current";
  }



  /**
   * Returns a valid version id for the given URI.
   *
   * <p>This gets a valid version for both the attachment and the published slide version
   *
   * <p>Valid ids are longs from 0 to maxfragmentversion for the given collection
   *  <0 and null return the current version of the uri, 0 returns the xml from the inputfile
   *  >=0 returns the version of the uri with the corresponding id in the database
   *
   * <p>If the release id is null or -1 and no release version is given the method will return null
   * <p>If the release id is invalid but the number or string is valid the method will return the
   * closest valid version of the two.
   *
   * @param db              the JDBC Database connection
   * @param uri             the uri
   * @param releaseID       the version id
   * @param releaseVersion  version string name, can be an iso date, a version string or 'current'
   * @param pub             required to get the properties of the publication if not null
   *
   * @return the valid id.
   * 
   * @throws QueryFailedException
   *           if an error occurs while querying the database
   */
  public static @Nullable Long getValidRelease(Database db, URI uri, @Nullable Long releaseID, @Nullable String releaseVersion,
    @Nullable Publication pub)
      throws QueryFailedException {
    // An empty string or "current" mean the same as no version name.
    if ("".equals(releaseVersion) || "current".equals(releaseVersion))
      releaseVersion = null;

    // Neither an id nor a name means the current version, returned as null.
    if ((releaseID == null || releaseID == -1) && releaseVersion == null)
      return null;

    // Id 0 and the name "original" both select the original input, before any release is searched.
    if (releaseID != null && releaseID == 0L)
      return 0L;
    if ("original".equals(releaseVersion))
      return 0L;

    // A name that is not a number such as "2" or "1.3" leaves releaseNum null and falls through to
    // date or exact name matching.
    NumericalVersion releaseNum = null;
    try {
      releaseNum = releaseVersion != null ? new NumericalVersion(releaseVersion) : null;
    } catch (NumberFormatException e) {
    }

    Date releaseDate = null;
    try {
      releaseDate = releaseVersion != null ? (ISO8601.CALENDAR_DATE.isParsable(releaseVersion) ? ISO8601.CALENDAR_DATE.parse(releaseVersion) : null) : null;
    } catch (ParseException ex) {
      LOGGER.warn("Invalid version date: {}: {}", releaseVersion, ex.getMessage());
    }

    // Get all versions of the pub the uri belongs to or if pub blank then all docs and attachments
    Collection<XLink> releases = URIRule.getReleasesForURI(db, uri, pub == null ? Publications.blank(uri, null) : pub, 1, -1, null);

    XLink tempVersion = null;
    NumericalVersion tempVersionNum = new NumericalVersion("0");
    Date tempVersionDate = null;

    for (XLink xl : releases) {
      String version = xl.getContentTitle();
      // When an id other than -1 is given only an exact id match counts; name matching is skipped entirely.
      if (releaseID != null && releaseID != -1) {
        if (releaseID.equals(xl.getId())) {
          return releaseID;
        }
        continue;
      }

      if (releaseNum != null) {
        try {
          NumericalVersion versionNumber = new NumericalVersion(version);
          // Picks the highest version not above the requested one; for "1.5" with releases "1.2",
          // "1.4" and "2.0", "1.4" wins. Equal numbers favour the higher id.
          if (versionNumber.compareTo(releaseNum) <= 0 && versionNumber.compareTo(tempVersionNum) >= 0) {
            // Choose highest version number, if equivalent choose highest id
            if (versionNumber.compareTo(tempVersionNum) > 0 || (tempVersion != null && xl.getId() > tempVersion.getId())) {
              tempVersion = xl;
              tempVersionNum = versionNumber;
            }
          }
        } catch (NumberFormatException e) {
          continue;
        }
        continue;
      }

      // Compare the dates
      if (releaseDate != null) {
        try {
          Date versionDate = null;
          try {
            versionDate = ISO8601.CALENDAR_DATE.isParsable(version) ? ISO8601.CALENDAR_DATE.parse(version) : null;
          } catch (ParseException ex) {
            LOGGER.warn("Invalid version date {} for {}: {}", releaseVersion, xl.getId(), ex.getMessage());
          }
          if (versionDate != null) {
            // Picks the latest release dated on or before the requested day; releases on the same
            // day prefer the higher id.
            if (versionDate.before(releaseDate) || sameDate(releaseDate, versionDate)) {
              if (tempVersionDate == null) {
                tempVersion = xl;
                tempVersionDate = versionDate;
              } else if (versionDate.after(tempVersionDate) || (sameDate(tempVersionDate, versionDate) && xl.getId() > tempVersion.getId())) {
                tempVersion = xl;
                tempVersionDate = versionDate;
              }
            }
          }
        } catch (NumberFormatException e) {
          continue;
        }
        continue;
      }

      // Otherwise compare the release name to the version string
      if (releaseVersion != null && releaseVersion.equals(version)) {
        if (tempVersion == null || xl.getId() > tempVersion.getId()) {
          tempVersion = xl;
        }
      }
    }

    // Either one of the two could have a version
    if (tempVersion != null)
      return tempVersion.getId();
    // A given id that matched no release yields -1, while an unmatched name falls back to 0, the
    // original.
    return releaseID != null ? -1L : 0L;
  }

  /**
   * Returns whether both dates fall on the same calendar day.
   *
   * @param first     the Date to compare
   * @param second    the Date to compare
   *
   * @return true if matching
   */
  private static boolean sameDate(@Nullable Date first, @Nullable Date second) {
    if (first == null || second == null) return false;

    Calendar f = Calendar.getInstance();
    f.setTime(first);
    Calendar s = Calendar.getInstance();
    s.setTime(second);
    // The comparison uses the default time zone, so two instants can share a calendar day here but
    // not in another zone.
    return ((f.get(Calendar.DATE) == s.get(Calendar.DATE)) && (f.get(Calendar.MONTH) == s.get(Calendar.MONTH)) && (f.get(Calendar.YEAR) == s.get(Calendar.YEAR)));
  }

  /**
   * Unarchives the XLink.
   *
   * @param xlink the XLink to unarchive
   *
   * @return true if the XLink should be updated otherwise false
   */
  public static boolean unarchiveXLink(XLink xlink) {
    // Returns false and leaves the role unchanged when it was not archived.
    boolean res = false;
    String role = xlink.getContentRole();
    // The plain "Archive" role always restores to "Comment", since the original role was null and
    // is not recorded.
    if (ARCHIVE_ROLE.equals(role)) {
      xlink.setContentRole("Comment");
      res = true;
    } else if (role != null && role.startsWith("archive-")) {
      xlink.setContentRole(role.substring("archive-".length()));
      res = true;
    }

    return res;
  }

  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status, boolean editBehavior, Group group,
      @Nullable String properties, String @Nullable [] labels, String content, String contentType, Date creationDate, Member mem, Database db) throws DatabaseException {
    Objects.requireNonNull(mem, "Cannot create an edit with a null member, use other method.");
    return createEditXLink(uri, fragment, title, role, status, editBehavior, group, properties, labels, content, contentType, mem, null, null, null, creationDate, db);
  }

  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status, boolean editBehavior, Group group,
      @Nullable String properties, String @Nullable [] labels, String content, String contentType, @Nullable Member mem, @Nullable String externalUserID, @Nullable String externalFName,
      @Nullable String externalEmail, @Nullable Date creationDate, Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(title);

    // Get member or external user details if any
    if (mem != null) {
      xl.setMember(mem);
    } else {
      if (externalUserID != null) {
        xl.setExternalUserId(externalUserID);
      }
      if (externalFName != null) {
        xl.setAuthorName(externalFName);
      } else {
        // Fallback when no name is available
        xl.setAuthorName("Anonymous");
      }
      if (externalEmail != null) {
        xl.setAuthorEmail(externalEmail);
      } else {
        xl.setAuthorEmail("No Email");
      }
    }

    xl.setDate(creationDate == null ? new Date() : creationDate);
    xl.setProperties(properties);

    // add labels
    if (labels != null && labels.length > 0) {
      Labels.setLabels(xl, labels);
    }

    // set status if provided
    xl.setStatus(status);
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));

    // set content
    Content cont = Content.create(db);
    // Hidden documentation created without edit behaviour is stored as plain text whatever type
    // was given.
    cont.setType(editBehavior == false && "Documentation-Hidden".equals(role) ? "text/plain" : contentType);
    cont.setData(content);
    xl.addContents(cont);

    // add xlink
    xl = xl.insert(db);
    XLinkRule.addXLink(db, xl, uri, fragment, null);

    // return newly create xlink
    return xl;
  }

  /**
   * Create a new xref link.
   *
   * @param group   Group the xref is being submitted to
   * @param contentrole role used for the xlink
   * @param title    title used to describe the new xref
   * @param author   Member object for user
   * @param labels   collection of label names to assign
   * @param type     the link type for the source side of the relation
   * @param reverseLink  Whether a reverse link exists
   * @param reverseTitle  the reverse link title
   * @param reverseType  the reverse link type
   * @param sourceUri uri for source
   * @param sourceFragment for source
   * @param targetUri for target
   * @param targetFragment for target
   * @param creationDate creation date
   * @param db       Database connection
   * @return The new XLink
   * @throws com.obvavik.db.DatabaseException
   */
  public static XLink createXRefXLink(Group group, String contentrole, String title, Member author, String[] labels,
                                      String type, boolean reverseLink, String reverseTitle, String reverseType,
                                      URI sourceUri, String sourceFragment, URI targetUri, String targetFragment,
                                      Date creationDate, Database db) throws DatabaseException {

    XLink xl = XLink.create(db);
    xl.setContentRole(contentrole);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(title == null ? "No Title" : title);
    xl.setMember(author);
    xl.setDate(creationDate == null ? new Date() : creationDate);

    // add labels
    if (labels != null && labels.length > 0) {
      Labels.setLabels(xl, labels);
    }

    // Copy the edit groups for the source group and add edit groups for the target group to set xref
    Collection<Group> xgrpc = GroupRule.getEditGroups(db, group, sourceUri);
    // Target edit groups are added only for reverse links to internal targets, matching
    // getXRefGroups.
    if (reverseLink && !targetUri.isExternal()) {
      Collection<Group> xgrpc2 = GroupRule.getEditGroups(db, group, targetUri);
      for (Group grp : xgrpc2) {
        if (!xgrpc.contains(grp)) {
          xgrpc.add(grp);
        }
      }
    }
    addGroups(db, xl, xgrpc);

    xl = xl.insert(db);

    Locator sloc;
    Locator tloc;
    try {
      sloc = LocatorRule.getLocatorByURIFragment(db, sourceUri, sourceFragment, "page-link");
      tloc = LocatorRule.getLocatorByURIFragment(db, targetUri, targetFragment, "page-link");
      // Reverse links store the reverse title and the source type on the source side; one-way
      // links leave those values unset.
      LocatorRule.addXLinkToLocator(db, xl, sloc, reverseLink ? "xref-source-manual-link" : "xref-source", reverseLink ? reverseTitle : null, type);
      LocatorRule.addXLinkToLocator(db, xl, tloc, "xref-link", title, reverseLink ? reverseType : null);
    } catch (DatabaseException ex) {
      xl.delete(db);
      throw ex;
    }

    return xl;
  }

  /**
   * Create a new structure xlink
   *
   * @param uri  the URI to create the comment for
   * @param group   The group the user is using.
   * @param db       Database connection
   * @return the new XLink
   * @throws com.obvavik.db.DatabaseException
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String content, Member author, @Nullable Date created, String contentTitle) throws DatabaseException {
    return createStructureXLink(uri, group, db, content, author, created, contentTitle, false);
  }

  // Same method as above except it can also set the status to new
  public static XLink createStructureXLink(URI uri, Group group, Database db, String content, Member author, @Nullable Date created, String contentTitle, boolean statusNew) throws DatabaseException {
    // create xlink
    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Structure");
    xl.setContentTitle(contentTitle);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);

    xl.setMember(author);
    xl.setDate(created == null ? new Date() : created);

    if (statusNew) {
      xl.setStatus("Documentation-New");
    }

    // add groups
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));
    LocatorRule.addXLinkToLocator(db, xl, uri, "default");

    Content structureContent = Content.create(db);
    structureContent.setType("text/xml");
    structureContent.setData(content);
    xl.addContents(structureContent);
    structureContent.insert(db);

    return xl.insert(db);
  }

  /**
   * Create a workflow xlink
   *
   * @param db       database connection
   * @param uri      uri to comment on
   * @param author   the Member creating the workflow
   * @param created  the creation date of the xlink
   * @param status   the status
   * @param priority the priority
   * @param assigntoId the id of the member assigned to the xlink
   * @param assignto the member assigned to the xlink
   * @param duedate  the due date
   * @param labels   array of labels
   * @param content  the content from the editor
   * @param contentType  the content type
   * @param draft    if the workflow is just a draft
   * @param group    reinstance the source groups of the document or if the document is
   *                 external specify the public group
   * @param updateCache flag to update cache with modified status
   *
   * @return the new xlink
   *
   * @throws FoundationException further details of error
   * @throws DatabaseException if an error occurs while querying a database
   */
  public static XLink createWorkflowXLink(Database db, URI uri, Member author,
      Date created, @Nullable String status, @Nullable String priority, @Nullable Long assigntoId, @Nullable Member assignto,
      @Nullable Date duedate, String @Nullable [] labels, String content, String contentType, boolean draft, Group group, boolean updateCache) throws FoundationException, DatabaseException, URIException {
    // create workflow xlink
    XLink xl = XLink.create(db);
    xl.setContentRole(WORKFLOW_ROLE);
    // workflow are always accepted
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(uri.getDisplayTitle());
    xl.setMember(author);
    xl.setDate(created);
    if (draft) {
      // unaccept workflow and set to draft
      xl.setAccepted(false);
      xl.setAuthorOnly(true);
    }

    XLink root = URIRule.getRootWorkflowForURI(db, uri);
    XLink last = null;
    // The latest workflow is only looked up when at least one value is missing, so a fully
    // specified call never reads the previous workflow.
    if (status == null || priority == null || duedate == null || assigntoId == null) {
      // try to fill in values from current
      last = URIRule.getLatestWorkflowForURI(db, root);
    }
    // set status if provided
    if (status == null && last == null) {
      // The first workflow of a URI has nothing to inherit from, so its status must be given
      // explicitly.
      throw new URIException("Status is required for first workflow");
    }
    // copy from current value
    status = status == null && last != null ? last.getStatus() : status;
    xl.setStatus(status);
    priority = priority == null && last != null ? last.getPriority() : priority;
    xl.setPriority(priority);
    // A due date equal to the epoch (new Date(0)) is the explicit "clear" value and stores null; a
    // null due date instead inherits the previous workflow's due date when there is one.
    duedate = duedate == null && last != null ? last.getDueDate() : new Date(0).equals(duedate) ? null : duedate;
    xl.setDueDate(duedate);
    // get assignto
    assignto = assigntoId == null && last != null ? last.getAssignedTo() : Long.valueOf(0).equals(assigntoId) ? null : assignto;
    xl.setAssignedTo(assignto);
    // set assigned date
    Date lastAssignedDate = last != null ? last.getAssignedDate() : null;
    if (xl.getAssignedTo() != null) {
      // The assigned date is reset to the creation date only when the assignee changes; an
      // unchanged assignee keeps the previous assigned date, copied into a new Date instance.
      if (last == null || last.getAssignedTo() == null || !last.getAssignedTo().getId().equals(xl.getAssignedTo().getId())) {
        // if it's new assign date to now
        xl.setAssignedDate(created);
      } else {
        // copy from previous
        if (lastAssignedDate != null) {
          xl.setAssignedDate(new Date(lastAssignedDate.getTime()));
        }
      }
    }

    Labels.addLabels(xl, labels);

    // add groups
    Collection<Group> grps;
    if (uri.isExternal()) {
      grps = Collections.singleton(group);
    } else {
      // get groups from uri
      grps = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      // filter public group
      grps = GroupRule.removePublicGroup(grps);
      // also add groups to root if present
      if (root != null && !draft) {
        // update previous workflows groups to this groups
        modifyGroups(db, root, grps);
      }
    }
    addGroups(db, xl, grps);

    Content cont = Content.create(db);
    cont.setType(contentType);
    cont.setData(content);
    xl.addContents(cont);

    // if it's the first workflow, the latest will be set to the current
    if (!draft) {
      if (root != null) {
        root.setThreadEnd(xl);
      } else {
        // With no root this workflow starts the thread and is its own thread end.
        xl.setThreadEnd(xl);
      }
    }

    xl = xl.insert(db);
    // Existing workflows are attached as replies of the root, so a URI keeps a single workflow
    // thread.
    XLinkRule.addXLink(db, xl, uri, "default", root == null ? null : root.getId());

    // Update document cache with workflow status + creation date in metadata if requested
    if (!draft) {
      if (updateCache) {
        DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName(), group.getId());
        // Pass creation date which will be used as the workflow-start-time lod.
        resolver.modifyStatusInCache(status, uri.getLastModified(), created);
      }

      // set modified timestamp
      uri.setLastModified(created);
    }

    // return created xlink
    return xl;
  }

  /**
   * When a new workflow is added or updated this method should be executed in order to handle the
   *  sending of the notification or any exceptions that might occur.
   * @param db       database connection
   * @param tr - transaction
   * @param uri      the current uri
   * @param xl     the workflow
   * @param notify   notify to use when sending emails or other notifications
   * @param async    whether to send the notification asynchronously
   * @throws FoundationException
   * @throws DatabaseException
   * @throws EmailException 
   */
  public static void sendWorkflowNotification(Database db, Transaction tr, URI uri, XLink xl, Notify notify,
    @Nullable Boolean async) throws DatabaseException, EmailException, FoundationException {
     // Send notification email if any recipients
    XLinkChanges xlinkChange = new XLinkChanges(uri, async);
    xlinkChange.addXLinkChange(xl, "status-added", notify);
    // Commit the comment particularly in case the notifications email sending crashes
    if (notify != Notify.SILENT) {
      // The workflow is committed before notifications so a failure in sending does not lose it;
      // silent changes skip this commit.
      tr.commitAndStart();
    }
    xlinkChange.process(db);
    if (xlinkChange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
      LOGGER.error("XLinkChanges Status: {} Message: {}", xlinkChange.getStatus(), xlinkChange.getStatusMessage());
      // Delete the xlink which will duplicate if repeated
      xlinkChange.rollback(db);
      throw new FoundationException("Workflow could not be submitted: " + RuleUtils.defaultValue(xlinkChange.getStatusMessage(), "An error occured"));
    }
  }

  /**
   * Create a new version XLink.
   *
   * @param db       Database connection
   * @param uri      the URI to comment on
   * @param version      the name of the version
   * @param publication  the optional publication xlink
   * @param author   the Member creating the comment
   * @param created  the creation date of the xlink
   * @param labels   array of labels
   * @param content  the content from the editor
   * @param group    the source group for the new thread
   * @param notify   for the email notification
   * @return the new xlink
   *
   * @throws FoundationException further details of error
   * @throws DatabaseException When xlink cannot be added
   */
  public static XLink createVersionXLink(Database db, URI uri, String version, @Nullable XLink publication, Member author,
      Date created, String @Nullable [] labels, String content, Group group, Notify notify, @Nullable Boolean async) throws FoundationException, DatabaseException {
    XLink xl = new XLink();
    xl.setContentRole("Documentation-Version");
    // versions are automatically accepted
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setContentTitle(version);
    xl.setMember(author);
    xl.setDate(created);

    // add labels
    Labels.addLabels(xl, labels);

    // add groups
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));

    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(content);
    xl.addContents(cont);

    xl = xl.insert(db);

    if (publication != null) {
      XLinkForAttachedXLink att = new XLinkForAttachedXLink();
      att.setXLink(xl);
      att.setAttachedXLink(publication);
      att.insert(db);
      xl.addAttached(att);
    }

    XLinkRule.addXLink(db, xl, uri, "default", null);
    // set modified timestamp
    uri.setLastModified(created);

    // Send notification email if any recipients
    if (notify != Notify.SILENT) {
      Emails.sendNewVersion(db, xl, uri, notify, async);
    }

    // return created xlink
    return xl;
  }

  /**
   * Takes a guess at validating the body.
   *
   * @param contenttype The content type
   * @param content     The content
   * @return The content without any unneeded characters
   * @throws FoundationException If the content was invalid
   */
  public static @Nullable String validateContent(String contenttype, @Nullable String content) throws FoundationException {
    if (content == null) {
      return null;
    }

    // check it validates
    if (contenttype.endsWith("/xml") || contenttype.endsWith("+xml")) {
      try {
        String validate = content;
        // Wrap the HTML in a root element '<content>' before sanitation and validation
        // It is inline content
        if (contenttype.equals("application/xhtml+xml")) {
          // ensure valid before continuing
          content = HTMLSanitizer.sanitizeForComments(content);
          // Content that sanitises to nothing from a non-empty input means it held only
          // unsupported elements, which is rejected.
          if (content.isEmpty() && !Strings.isEmpty(validate)) {
            throw new FoundationException("The XHTML content elements are not supported.");
          }
          // set wrapper
          validate = "<content>" + content + "</content>";
        }
        // using the DOM Parser to validate well-formedness
        List<String> errors = XMLHelpers.validateWellFormednessReturnErrors(validate);
        if (!errors.isEmpty()) {
          throw new FoundationException("The content was invalid: " + String.join(", ", errors));
        }

      } catch (IOException | SAXException ex) {
        // convert to correct exception
        throw new FoundationException("The content was invalid: " + ex.getMessage());
      }
    }
    return content;
  }

  /**
   * Utility class to record versions that use decimal notation.
   *
   * <p>This class ensures that the numbers are sorted
   *
   */
  public static class NumericalVersion implements Comparable {
    /** Major version number */
    private final int major;

    /** Minor version number */
    private final int minor;

    /**
     * Creates an instance of NumericalVersion.
     */
    public NumericalVersion(String version) throws NumberFormatException {
      Objects.requireNonNull(version, "Version can't be null");
      // "3" parses as 3.0 and "1.10" as 1.10, which sorts above 1.9; a second dot or a negative
      // part throws NumberFormatException.
      int i = version.indexOf('.');
      if (i == -1) {
        this.major = Integer.parseInt(version);
        this.minor = 0;
      } else {
        this.major = Integer.parseInt(version.substring(0, i));
        this.minor = Integer.parseInt(version.substring(i+1));
      }
      if (major < 0 || minor < 0) throw new NumberFormatException();
    }

    @Override
    public int compareTo(Object o) {
      Objects.requireNonNull(o, "Version can't be null");
      // Only NumericalVersion instances can be compared; anything else throws ClassCastException.
      NumericalVersion other = (NumericalVersion) o;

      if (this.major < other.major)
        return -1;
      if (this.major > other.major)
        return 1;
      if (this.minor < other.minor)
        return -1;
      if (this.minor > other.minor)
        return 1;
      return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (o == this) return true;
      if (!(o instanceof NumericalVersion other)) return false;
      return major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
      return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
      return major + "." + minor;
    }
  }

}

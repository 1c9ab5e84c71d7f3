/*
 * Builds the edit history of one fragment of a URI for a group from XLink records in the database.
 * loadEdits takes XLink ids, which filterRange expects in ascending order. filterRange trims them
 * to the requested id window and stores the edit just before that window as firstEdit. loadEdits
 * then walks the ids from newest to oldest, folding drafts and runs of edits by the same author
 * into a counter on the edit that is kept. When there are no XLinks and no start bound, the
 * content read through PSMLContentResolver becomes a single edit instead; getFirstEdit is only
 * meaningful after a loadEdits call.
 */
package com.obvavik.base.document;

import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.AttributeToken;
import org.obvavik.diffx.token.impl.XMLAttribute;
import org.obvavik.xmlwriter.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentTracker {

  /**
   * Slf4J Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentTracker.class);

  private final Database db;

  private final String fragment;

  private final URI uri;

  private final Group group;

  /**
   * Cached together with originalAuthorLoaded, so the URIRule lookup runs at most once per tracker
   * even when it yields null.
   */
  @Nullable
  private Member originalAuthor = null;

  private boolean originalAuthorLoaded = false;

  /**
   * Set only by filterRange; stays null if loadEdits returned through getOriginalEdit or received
   * an empty id list.
   */
  @Nullable
  private Edit firstEdit = null;

  public FragmentTracker(URI u, String frag, Group g, Database db) {
    this.uri = u;
    this.group = g;
    this.fragment = frag;
    this.db = db;
  }

  public List<Edit> loadEdits(long startEditId, long endEditId) throws QueryFailedException {
    List<Long> xlinkids = DatabaseQuery.getXLinkIDsByURIGroupEditsFragment(this.db, this.uri, this.group, this.fragment);
    return loadEdits(xlinkids, startEditId, endEditId);
  }

  public List<Edit> loadEdits(List<Long> xlinkIds, long startEditId, long endEditId) throws QueryFailedException {

    // This early return skips filterRange, so firstEdit is not set on this path.
    if (xlinkIds.isEmpty() && startEditId <= 0)
      // No need to filter if no edits and no start edit ID
      return getOriginalEdit();

    List<Long> allEditIds = filterRange(xlinkIds, startEditId, endEditId);
    if (allEditIds.isEmpty())
      return Collections.emptyList();

    LinkedList<Edit> byAuthor = new LinkedList<>();
    XLink next = null;
    // Kept edits are added at the head, so the result ends in ascending id order. Example: ids 5
    // (A), 6 (A), 7 (B) keep 7, then keep 6 because A differs from B, then fold 5 into the head,
    // giving [6 with skipped 1, 7].
    for (int i = allEditIds.size() - 1; i >= 0; i--) {
      Long xlinkid = allEditIds.get(i);
      XLink xlink = DatabaseQuery.getXLinkById(this.db, xlinkid);
      if (xlink == null) {
        LOGGER.error("Failed to load edit XLink with ID {}", xlinkid);
        continue;
      }

      boolean skipit = "Documentation-Draft".equals(xlink.getStatus());
      // A newest edit that is a draft is not kept and leaves next null, so the following older
      // edit is treated as the first again.
      if (next == null) {
        // Always show the first edit
        if (!skipit) {
          byAuthor.addFirst(new Edit(xlink, this.fragment, xlinkAuthor(xlink), this.db));
          next = xlink;
        }
      } else {
        // Compares with the most recently kept edit, not the previously loaded one, so a whole run
        // by one author collapses into its latest edit.
        if (skipit || isSameAuthor(xlink, next)) {
          byAuthor.getFirst().skipped++;
          // Skip draft or if it is the same author

        } else {
          // Not the same author, keep the edit
          byAuthor.addFirst(new Edit(xlink, this.fragment, xlinkAuthor(xlink), this.db));
          next = xlink;
        }
      }
    }
    return byAuthor;
  }

  @Nullable
  public Edit getFirstEdit() {
    return this.firstEdit;
  }

  /**
   * startIndex becomes the first index whose id is above startEditId, and endIndex the last index
   * whose id is at most endEditId. The loop stops at the first id above the end bound. Example:
   * ids [10, 20, 30, 40] with start 20 and end 35 give startIndex 2 and endIndex 2. firstEdit
   * becomes id 20 and the method returns [30].
   */
  private List<Long> filterRange(List<Long> xlinkids, long startEditId, long endEditId) {
    if (xlinkids.isEmpty())
      return xlinkids;

    int startIndex = -1;
    // Without an end bound the window runs to the last id.
    int endIndex = endEditId > 0 ? -1 : xlinkids.size() - 1;
    for (int i = 0; i < xlinkids.size(); i++) {
      long xlinkid = xlinkids.get(i);

      if (startEditId > 0 && xlinkid > startEditId && startIndex == -1)
        // the first on is the one to return before
        startIndex = i;

      if (endEditId > 0 && xlinkid <= endEditId)
        // the last one is the one to return before
        endIndex = i;
      else if (endEditId > 0)
        break;
    }

    Long xlid = null;

    try {

      // When the window starts at the beginning, the first XLink becomes firstEdit if it is the
      // original. It is then left out of the returned list by moving startIndex to 1. Otherwise
      // firstEdit is an empty fragment with the original author and the URI creation date.
      if (startIndex == 0 || startEditId <= 0) {
        // Keep first edit
        xlid = xlinkids.get(0);
        XLink xl = DatabaseQuery.getXLinkById(this.db, xlid);
        if ("Documentation-Original".equals(xl.getContentRole())) {
          // The first edit is the original
          this.firstEdit = new Edit(xl, this.fragment, xl.getMember(), null);
          startIndex = 1;
        } else {
          // The first edit is not the original
          this.firstEdit = new Edit("<fragment/>", this.fragment, getOriginalAuthor(), this.uri.getDateCreated());
        }
      }

      // Happens when the start bound is past the end bound, every edit is past the end bound, or
      // the only edit was the original.
      if (startIndex > endIndex || endIndex == -1) {
        return Collections.emptyList();
      }

      // firstEdit is built without a database, so it carries no notes.
      if (startIndex > 0) {
        xlid = xlinkids.get(startIndex - 1);
        XLink xl = DatabaseQuery.getXLinkById(this.db, xlid);
        this.firstEdit = new Edit(xl, this.fragment, xl.getMember(), null);
      } else if (startIndex == -1 && startEditId > 0) {
        // Only add edit to the prev edits
        xlid = xlinkids.get(endIndex);
        XLink xl = DatabaseQuery.getXLinkById(this.db, xlid);
        this.firstEdit = new Edit(xl, this.fragment, xl.getMember(), null);
        return Collections.emptyList();
      } else if (startIndex == -1) {
        startIndex = 0;
      }

    } catch (QueryFailedException ex) {
      // A failed lookup is logged and the range is still returned; firstEdit keeps whatever value
      // it had.
      LOGGER.error("Failed to load first edit with ID {}", xlid, ex);
    }

    return xlinkids.subList(startIndex, endIndex + 1);
  }

  private boolean isSameAuthor(XLink a, XLink b) throws QueryFailedException {
    Member authorA = xlinkAuthor(a);
    Member authorB = xlinkAuthor(b);
    // An unknown author on either side never matches, so edits with no resolvable member are never
    // merged.
    return authorA != null && authorB != null && authorA.getId().equals(authorB.getId());
  }

  @Nullable
  private Member xlinkAuthor(@Nullable XLink xlink) throws QueryFailedException {
    if (xlink == null)
      return null;
    // An original XLink with no member falls back to the URI's original author.
    return "Documentation-Original".equals(xlink.getContentRole()) && xlink.getMember() == null ?
        getOriginalAuthor() : xlink.getMember();
  }

  @Nullable
  private Member getOriginalAuthor() throws QueryFailedException {
    if (!this.originalAuthorLoaded) {
      this.originalAuthor = URIRule.getOriginalAuthor(this.uri, this.db);
      this.originalAuthorLoaded = true;
    }
    return this.originalAuthor;
  }

  private List<Edit> getOriginalEdit() throws QueryFailedException {
    String content = "";
    PSMLContentResolver resolver = new PSMLContentResolver(this.db, this.uri, this.group.getName());
    resolver.setFragment(this.fragment, null, false, false);
    resolver.setReleaseId(0L);
    try (InputStream in = resolver.getContent()) {
      content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (URIException | IOException ex) {
      LOGGER.error("Failed to read fragment content from  PSML content resolver", ex);
    }
    // If reading fails the content stays empty, and Edit.getContent then substitutes an empty
    // fragment element.
    return List.of(new Edit(content, this.fragment, getOriginalAuthor(), this.uri.getDateCreated()));
  }

  /**
   * Either wraps an XLink, whose content, date and notes come from the record, or holds literal
   * content and a creation date with no XLink.
   */
  public static class Edit implements UniversallyPrintable {

    @Nullable
    private final XLink xlink;

    @Nullable
    private final String content;

    @Nullable
    private final Date createdDate;

    @Nullable
    private final Member author;

    private final List<XLink> notes;

    private final String fragment;

    /**
     * Number of draft or same-author edits folded into this one by loadEdits; printed only when
     * above zero.
     */
    private int skipped = 0;

    Edit(XLink xl, String fragment, @Nullable Member author, @Nullable Database db) throws QueryFailedException {
      this.xlink = xl;
      this.fragment = fragment;
      // Edits built without a database, such as those stored as firstEdit, get an empty notes
      // list.
      if (db != null)
        this.notes = DatabaseQuery.getRepliesByContentRole(db, xl, new String[]{"Documentation-Note"}, null);
      else
        this.notes = Collections.emptyList();
      this.author = author;
      this.content = null;
      this.createdDate = null;
    }

    Edit(String content, String fragment, @Nullable Member author, Date created) {
      this.xlink = null;
      this.fragment = fragment;
      this.notes = Collections.emptyList();
      this.author = author;
      this.content = content;
      this.createdDate = created;
    }

    /**
     * Hidden XLinks and literal edits use the literal content, or an empty fragment element when
     * it is empty. PSML content is returned as stored, and any other type is wrapped.
     */
    String getContent() {
      Content xlContent = this.xlink == null || "Documentation-Hidden".equals(this.xlink.getContentRole()) ? null :
          this.xlink.getContentsCol().stream().findFirst().orElse(null);
      if (xlContent != null) {
        if (!"application/vnd.obvavik.psml+xml".equals(xlContent.getType())) {
          return wrapWithMediaFragment(xlContent.getData(), this.fragment, xlContent.getType());
        } else
          return xlContent.getData();
      }
      return Strings.isEmpty(this.content) ? "<fragment/>" : this.content;
    }

    Long getEditID() {
      return this.xlink != null ? this.xlink.getId() : 0L;
    }

    XLink getEdit() {
      return this.xlink;
    }

    private String wrapWithMediaFragment(String data, String fragment, @Nullable String mediatype) {
      if (mediatype == null) {
        return data;
      }
      // Media types ending in "xml" are inserted as markup, others are escaped as text. For
      // example, a text/plain value "a<b" is emitted as escaped text inside the media-fragment
      // element.
      return "<media-fragment id='" + XML.escapeAttr(fragment) + "' mediatype='" + XML.escapeAttr(mediatype) + "'>" +
          (mediatype.endsWith("xml") ? data : XML.escape(data)) +
          "</media-fragment>";
    }

    @Override
    public void print(OutputPrinter out) {
      boolean isDraft = this.xlink != null && "Documentation-Draft".equals(this.xlink.getStatus());
      boolean isOriginal = this.xlink != null && "Documentation-Original".equals(this.xlink.getContentRole());
      boolean isDeleted = this.xlink != null && "Documentation-Hidden".equals(this.xlink.getContentRole());

      // Draft status changes the element name only; the fields are the same for drafts and edits.
      out.startObject(isDraft ? "draft" : "edit");
      out.field("id", getEditID().toString());

      // An XLink's own date takes precedence; literal edits use the date passed at construction.
      Date created = this.xlink != null ? this.xlink.getDate() : this.createdDate;
      if (created != null) {
        out.field("created", ISO8601.format(created.getTime(), ISO8601.DATETIME));
      }

      if (isDeleted) {
        out.field("deleted", true);
      }

      if (isOriginal) {
        out.field("original", true);
      }

      if (this.skipped > 0) {
        out.field("skipped", this.skipped);
      }

      // A resolved member is printed in full; otherwise only the XLink's stored author name is
      // printed, as the fullname.
      if (this.author != null) {
        printAuthor(this.author, "author", out);
      } else if (this.xlink != null && this.xlink.getAuthorName() != null) {
        out.startObject("author");
        out.field("fullname", this.xlink.getAuthorName(), OutputPrinter.FieldOption.XML_ELEMENT);
        out.endObject();
      }

      if (this.xlink != null && this.xlink.getModifiedBy() != null) {
        // Draft author
        printAuthor(this.xlink.getModifiedBy(), "draftauthor", out);
      }

      if (!this.notes.isEmpty()) {
        out.startCollection("notes");
        for (XLink note : this.notes) {
          PSMLContentBuilder.note(note, out);
        }
        out.endCollection();
      }

      out.endObject();
    }

    private void printAuthor(Member member, String name, OutputPrinter out) {
      out.startObject(name);
      out.field("id", member.getId());
      if (member.getFirstName() != null) {
        out.field("firstname", member.getFirstName());
      }
      if (member.getSurname() != null) {
        out.field("surname", member.getSurname());
      }
      if (member.getUsername() != null) {
        out.field("username", member.getUsername());
      }
      if (member.getExternalUserId() != null) {
        out.field("externalid", member.getExternalUserId());
      }
      out.field("fullname", MemberRule.getFullName(member), OutputPrinter.FieldOption.XML_ELEMENT);
      out.endObject();
    }
  }

  /**
   * The Edit is kept as the origin of its content, so diff results can be traced back to the edit
   * that produced them.
   */
  public static TrackedContent<Edit> toTrackedContent(Edit edit) {
    return new TrackedContent<>(edit.getContent(), edit);
  }

  public static List<AttributeToken> toOriginAttributes(Edit edit) {
    // Literal edits have no XLink and report an edit id of 0.
    return List.of(new XMLAttribute("editid", edit.getEditID().toString()));
  }

  public static String toOriginReference(Edit edit) {
    return edit.getEditID().toString();
  }

}

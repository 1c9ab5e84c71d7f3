/*
 * Checks how folder and file URIs are created under a group's document folder and how thumbnail
 * files are named on disk. The first two tests create a member, a parent group and a child group
 * through TestWebApp. They then call URIRule and the group-URI rules inside one Database and look
 * each created row up again by scheme, host, port and path. A group named "uri57-docs" owns the
 * folder prefix/uri57/docs, which is the root used throughout. The thumbnail tests call
 * TestWebApp.folder first and then work only with files from Thumbnails.toThumbnailFile.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.testing.TestWebApp;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The folders, URIs and paths that loading and syncing make, and the thumbnail layout.
 */
class URIRulesTest {

  /**
   * The host the test web app serves under; every lookup here pairs it with http and port 80.
   */
  private static final String HOST = TestWebApp.HOST;

  @Test
  void archiveFoldersAsSyncMakesThem() throws Exception {
    long member = TestWebApp.member("uri57", "secret-uri57-1");
    TestWebApp.group("uri57");
    long id = TestWebApp.group("uri57-docs");
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, id);
      Member m = DatabaseQuery.getMemberById(db, member);
      GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
      String root = GlobalSettings.getSitePrefix() + "/uri57/docs";
      LocalDate today = LocalDate.now();
      // The archive folder is named by year and two-digit month, so month 3 gives 03; it exists
      // both on disk and as folder URIs.
      String archive = URIRule.createArchiveFolderPath(db, m, group, guri);
      assertEquals(root + "/archive/" + today.getYear() + "/" + String.format("%02d", today.getMonthValue()), archive);
      assertTrue(new File(URIRule.getRealPath(archive)).isDirectory());
      // folder URIs up to the group's own folder, none above it
      for (String path : List.of(root, root + "/archive", archive)) {
        assertEquals("folder", DatabaseQuery.getURIBySchemeHostPortPath(db, "http", HOST, 80, path).getType(), path);
      }
      // The parent group's folder, which sits above the group's own folder, gets no URI.
      assertNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", HOST, 80, GlobalSettings.getSitePrefix() + "/uri57"));
      assertEquals("sync", URIRule.findArchiveName(db, guri, "sync", true, archive));
      URIRule.createFolderPath(db, m, group, guri, archive + "/sync");
      // findArchiveName returns the proposed name while it is free; once a folder named sync
      // exists, it returns sync-1.
      assertEquals("sync-1", URIRule.findArchiveName(db, guri, "sync", true, archive));
      URI sync = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", HOST, 80, archive + "/sync");
      // The new folder is assigned to the docs group by its path alone.
      assertSame(group, URIRule.getDefaultGroupForURI(sync));
      assertTrue(URIRule.belongsToGroup(db, sync.getId(), "uri57-docs"));
      // a URL below an existing folder is rebuilt from it
      URL url = URIRule.computeURL("http://" + HOST + archive + "/sync/new%20folder/a.psml", db);
      // The percent-encoded space comes back decoded in the returned URL.
      assertEquals("http://" + HOST + archive + "/sync/new folder/a.psml", url.toString());
    }
  }

  @Test
  void fileURIsInGroupFolders() throws Exception {
    long member = TestWebApp.member("uri57f", "secret-uri57f-1");
    TestWebApp.group("uri57f");
    long id = TestWebApp.group("uri57f-docs");
    try (Database db = Database.open()) {
      String root = GlobalSettings.getSitePrefix() + "/uri57f/docs";
      Member m = DatabaseQuery.getMemberById(db, member);
      // the folders of a new file: sanitised names, kept as user titles
      List<URI> folders = URIRule.ensureFolderURIsExist(db, m, "http", HOST, 80, root + "/a%3Fb/c/x.txt");
      // Folders are returned deepest first, and the encoded question mark in a%3Fb becomes an
      // underscore.
      assertEquals(List.of(root + "/a_b/c", root + "/a_b", root), folders.stream().map(URI::getPath).toList());
      assertEquals("a_b", folders.get(1).getUserTitle());
      String path = root + "/a_b/c/My%20file.TXT";
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, "http", HOST, 80,
          path, null, "About", "Mine", "text/plain", new String[] {"x", "y"}, true);
      assertSame(DatabaseQuery.getGroupById(db, id), URIRule.getDefaultGroupForURI(uri));
      assertEquals("About", uri.getDescription());
      // access: members of its group, and anyone once the group is public
      assertTrue(URIRule.userHasAccess(uri, details("uri57f-docs"), db));
      // Neither a member of the parent group nor a user who is only in public gets access while
      // the docs group is not public.
      assertFalse(URIRule.userHasAccess(uri, details("uri57f"), db) || URIRule.userHasAccess(uri, details("public"), db));
      // Flag "p" makes the group public; the change is made on the object DatabaseQuery returns,
      // and the following check sees it.
      DatabaseQuery.getGroupById(db, id).setFlags("p");
      assertTrue(URIRule.userHasAccess(uri, details("public"), db));
      // Once the group is public, a user with no membership still gets the owning group back.
      assertSame(DatabaseQuery.getGroupById(db, id), URIRule.getGroupForURI(db, uri.getId(), details("other")));
      // The name is split before the dot, which stays on the extension part; getFileExtension
      // drops the dot and lower-cases the extension.
      assertArrayEquals(new String[] {"My file", ".TXT"}, URIRule.getFilename(uri));
      assertEquals("txt", URIRule.getFileExtension(uri));
      assertEquals(Settings.getDocumentPath() + "/uri57f/docs/a_b/c/My file.TXT".replace('/', File.separatorChar),
          URIRule.getRealPath(uri.getPath()));
      assertThrows(DatabaseException.class, () -> URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(
          db, null, "http", HOST, 80, path, null, null, null, "text/plain", true));
      assertNull(URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "http", HOST, 80,
          GlobalSettings.getSitePrefix() + "/elsewhere57/a.txt", null, null, null, "text/plain", true));
      assertThrows(DatabaseException.class, () -> URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(
          db, null, "http", "nohost57.example", 80, path, null, null, null, "text/plain", false));
      // the groups of a URL: a folder browse needs a folder pattern
      URL url = new URL("http://" + HOST + root + "/a_b/c/x.txt");
      assertSame(DatabaseQuery.getGroupById(db, id), GroupURIForGroupRule.getDefaultGroupForGroupURIs(
          GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, true)));
      // A host with no group URIs yields an empty list.
      assertTrue(GroupURIForGroupRule.getGroupURIForGroupsForURL(db, new URL("http://nohost57.example/a"), false).isEmpty());
    }
  }

  /**
   * User details holding a single group with empty flags, which is all the access checks need.
   */
  private static UserDetails details(String group) {
    UserDetails.Builder builder = new UserDetails.Builder();
    builder.setFlags(group, "");
    return builder.build();
  }

  @Test
  void thumbnailLayout() {
    TestWebApp.folder();
    // Id 1234567 splits into the folder 1234 and the file prefix 567, followed by the width and
    // the image extension.
    File png = Thumbnails.toThumbnailFile(1234567, "image/png", 200, false);
    assertEquals("1234" + File.separator + "567-200.png", png.getParentFile().getName() + File.separator + png.getName());
    // A padded thumbnail uses "padding" instead of a width, and a JPEG source still gives a png
    // file.
    assertEquals("567-padding.png", Thumbnails.toThumbnailFile(1234567, "image/jpeg", 0, true).getName());
    // A PDF at width 0 gets a jpg thumbnail with no suffix.
    assertEquals("567.jpg", Thumbnails.toThumbnailFile(1234567, "application/pdf", 0, false).getName());
    // SVG keeps its own extension.
    assertEquals("567-50.svg", Thumbnails.toThumbnailFile(1234567, "image/svg+xml", 50, false).getName());
    assertTrue(Thumbnails.hasThumbnail("application/pdf") && !Thumbnails.hasThumbnail("text/plain"));
  }

  @Test
  void thumbnailsOfOneURIAreDeleted() throws Exception {
    TestWebApp.folder();
    File a = Thumbnails.toThumbnailFile(7345, "image/png", 100, false);
    File b = Thumbnails.toThumbnailFile(7345, "image/png", 0, true);
    // Id 73450 lands in folder 73 as 450, so it belongs to another URI.
    File other = Thumbnails.toThumbnailFile(73450, "image/png", 100, false);
    // This file in folder 7 starts with 345 like the thumbnails of 7345, yet it belongs to another
    // URI and must survive.
    File sibling = new File(a.getParentFile(), "3450.png");
    // createNewFile returns false when a file is left from an earlier run, so exists covers that
    // case.
    for (File f : List.of(a, b, other, sibling)) assertTrue(f.createNewFile() || f.exists());
    Thumbnails.deleteThumbnails(7345, "image/png");
    assertTrue(!a.exists() && !b.exists() && other.exists() && sibling.exists());
    Thumbnails.delete(Thumbnails.notAnImage());
  }

}

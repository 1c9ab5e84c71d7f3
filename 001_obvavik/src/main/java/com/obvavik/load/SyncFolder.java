/*
 * Archives the documents in a destination folder that the current load did not bring in, and
 * offers a helper that malware-scans one incoming file. run opens the database and starts a
 * transaction. It resolves the group, the member and the group's default URI, then lists every URI
 * under the folder path at that URI's scheme, host and port. It drops the IDs of the files just
 * loaded, creates a dated-by-name archive folder and commits. Finally it hands the remaining IDs
 * to a MoveURIThread that runs on the same database and transaction. print reports that thread's
 * progress once it exists.
 */
package com.obvavik.load;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.MalwareScanner;
import com.obvavik.base.security.ScanResult;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.MoveURIThread;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

public final class SyncFolder implements LoadingThreadAction {

  /**
   * Supplies the group ID and username, and receives every status update and failure.
   */
  private final LoadingThread parent;

  /**
   * Stays null until run has found documents to archive, so print omits the progress fields before
   * that point.
   */
  private @Nullable MoveURIThread archiveThread = null;

  /**
   * Set by cancel and read only once, just after the transaction begins; a cancel after that point
   * does not stop the move.
   */
  private boolean cancelled = false;

  /**
   * Folder to sync.
   */
  private final URL url;


  SyncFolder(LoadingThread dad, URL dest) {
    this.parent = dad;
    this.url = dest;
  }

  @Override
  public String name() {
    return "Sync";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    if (this.archiveThread != null) {
      out.field("current", this.archiveThread.currentProgress);
      out.field("total", this.archiveThread.totalUris);
    }
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * @param files The files which were just loaded (so not to be archived).
   */
  public void run(Collection<IncomingFile> files) {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Aborting here, before any query, leaves the database untouched when the action was
      // cancelled before it started.
      if (this.cancelled) {
        tr.abort();
        return;
      }

      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      Member member = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
      // find default Group URI
      GroupURI guri;
      try {
        guri = GroupURIRule.getDefaultGroupURI(group);
        if (guri == null) {
          this.parent.fail("There is no default Group URI.");
          return;
        }
      } catch (GetCollectionException e) {
        this.parent.fail("Failed to load default Group URI.");
        return;
      }

      // list all documents in set
      String path = this.url.getPath();
      // The subpath query expects an absolute path, so "docs/a" becomes "/docs/a" before it is
      // URL-encoded.
      if (!path.startsWith("/")) {
        path = "/" + path;
      }

      Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, guri.getScheme(),
          guri.getHost().getName(), guri.getPort(), RuleUtils.urlEncodeFilepath(path), false);
      Collection<Long> archiveUriIds = new ArrayList<>();
      for (URI uri : uris) {
        archiveUriIds.add(uri.getId());
      }


      // list new docs and remove from uris
      for (IncomingFile file : files) {
        // Collection.remove drops one equal Long, and an incoming file whose URI is not in the
        // folder leaves the list unchanged.
        archiveUriIds.remove(file.getUriID());
      }

      // When every URI in the folder was part of this load, the method reports that and stops
      // without creating an archive folder.
      if (archiveUriIds.isEmpty()) {
        this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Syncing: No documents to archive.");
        return;
      }

      // create archive path
      String archivePath = URIRule.createArchiveFolderPath(db, member, group, guri);
      String name;
      try {
        name = URIRule.findArchiveName(db, guri, "sync", true, archivePath);
      } catch (QueryFailedException e) {
        this.parent.fail("Failed to compute sync archive name.");
        return;
      }
      // The unique name from findArchiveName is appended as a subfolder of the member's archive
      // folder path.
      archivePath = archivePath + "/" + name;
      URIRule.createFolderPath(db, member, group, guri, archivePath);

      // move into archive
      this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Syncing: Archiving " + archiveUriIds.size() + " documents to: " + archivePath);
      // Committing here makes the new archive folders durable before the move reuses the same
      // Transaction object.
      tr.commitAndStart(); // commit and start a new transaction before the archive move
      this.archiveThread = MoveURIThread.newInstance(true,
          member.getUsername(),
          group, this.parent);
      this.archiveThread.setCommentGroups(Collections.singletonList(group.getName()));
      this.archiveThread.setDestinationDetails(
          guri.getScheme(),
          guri.getHost().getName(),
          guri.getPort(),
          archivePath);
      this.archiveThread.setRemoveXRefs(true); // get rid of cross-folder xrefs
      for (Long uriId : archiveUriIds) {
        this.archiveThread.addURIToMove(uriId, null);
      }

      // The move runs synchronously on this thread, with the caller's database and transaction, so
      // the commit below covers it.
      this.archiveThread.run(db, tr);

      tr.commit();

    } catch (DatabaseException ex) {
      this.parent.fail("Failed to archive documents for sync: " + ex.getMessage());
      // The failure is reported before the abort, so the parent learns of it even if the abort
      // itself throws.
      tr.abort();
    } finally {
      // The database is closed on every path after it opened, including the early returns above.
      db.close();
      db = null;
    }
  }

  /**
   * Returns true only when the file is known to be clean. A stored MALWARE attribute of
   * "no-threat" or "threat" skips rescanning. Otherwise the file is streamed to the scanner, and
   * an OK or VIRUS_FOUND result is saved back as that attribute. Any other scanner status is not
   * recorded, so the file is scanned again next time. Any exception while reading or scanning is
   * reported through parent.fail and yields false.
   */
  static boolean scan(LoadingThread parent, IncomingFile file, MalwareScanner client) {
    Map<FileAttribute, String> atts = file.getAttributes();
    String malware = atts.get(FileAttribute.MALWARE);
    if ("no-threat".equals(malware)) {
      parent.updateStatus(ProcessStage.Status.INPROGRESS, "File " + file.getFile().getName() + " scanned OK previously.");
      return true;
    } else if ("threat".equals(malware)) {
      parent.fail("Malware found previously in file " + file.getPath());
      return false;
    } else {
      try (InputStream is = new FileInputStream(file.getFile())) {
        ScanResult result = client.scan(is);
        if (ScanResult.Status.OK.equals(result.getStatus())) {
          parent.updateStatus(ProcessStage.Status.INPROGRESS, "File " + file.getFile().getName() + " scanned OK.");
          atts.put(FileAttribute.MALWARE, "no-threat");
          FileAttributes.putAttributes(file.getFile(), atts);
          return true;
        } else if (ScanResult.Status.VIRUS_FOUND.equals(result.getStatus())) {
          parent.fail("Malware " + result.getSignature() + " found in file " + file.getPath());
          atts.put(FileAttribute.MALWARE, "threat");
          FileAttributes.putAttributes(file.getFile(), atts);
          return false;
        } else {
          parent.fail("Error scanning file " + file.getPath() + ":" + " " + result.getOutput());
          return false;
        }
      } catch (Exception ex) {
        parent.fail("Malware scanning failed: " + ex.getMessage());
        return false;
      }
    }
  }

}

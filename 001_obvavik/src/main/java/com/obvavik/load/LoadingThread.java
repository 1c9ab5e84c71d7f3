package com.obvavik.load;

import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread to load the documents found in a loading zone:
 *
 * <ul>
 *  <li>Step 0: malware scan of the files to load.</li>
 *  <li>Step 1: run any ant script added to the thread.</li>
 *  <li>Step 2: check whether files would be overwritten.</li>
 *  <li>Step 3: validate the PSML documents.</li>
 *  <li>Step 4: register the files (create folders and documents).</li>
 *  <li>Step 5: migrate transclusions, cross-references and comments for each document.</li>
 *  <li>Step 6: cleanup.</li>
 *  <li>Step 7: synchronize the folder if requested.</li>
 *  <li>Step 8: update publication-level resources.</li>
 *  <li>Step 9: run schematron validations.</li>
 *  <li>Step 10: add workflow.</li>
 *  <li>Step 11: index.</li>
 *  <li>Step 12: send user notification.</li>
 * </ul>
 *
 * <p> If a step fails or the thread is cancelled, the changes made so far are reverted where possible.
 */
public final class LoadingThread extends ProcessThread {

  /**
   * The general logger.
   */
  private static final Logger GENERAL_LOGGER = LoggerFactory.getLogger(LoadingThread.class);

  /**
   * What to do when a file to be loaded already exists in ObvaVik.
   */
  public enum OverwriteBehavior {

    /**
     * Immediately fail and report the error to the user.
     */
    FAIL,

    /**
     * Create a summary of which uris can be overwritten.
     */
    SUMMARY_ALWAYS,

    /**
     * Create a summary of which uris can be overwritten, only if there is at least one conflict.
     */
    SUMMARY_IF_NEEDED,

    /**
     * Create a summary of which uris would need to be renamed to
     * be loaded, leaving the user to decide whether to rename or overwrite.
     */
    SUMMARY_RENAME,

    /**
     * Rename all uris that already exist.
     */
    RENAME,

    /**
     * Overwrite all uris that already exist.
     */
    OVERWRITE
  }

  /**
   * The list of ant scripts to run before the files are registered.
   */
  private final List<AntScript> scripts = new ArrayList<>();

  /**
   * The URL of the folder (or document) to load onto.
   */
  private @Nullable URL url = null;

  /**
   * Tracking the number of warnings, so we know how many to list in the completion message at the end.
   */
  private int nbOfWarnings = 0;

  /**
   * The current action being performed.
   */
  private @Nullable LoadingThreadAction currentAction = null;

  /**
   * Whether conflicts occurred.
   */
  private boolean overwriteConflict = false;

  /**
   * Whether we got a bad exception.
   */
  private @Nullable Throwable badError = null;

  /**
   * Whether to validate documents, defaults to {@code true}.
   */
  private boolean validate = true;

  /**
   * Whether to validate documents against their schematron, defaults to {@code true}.
   */
  private boolean validateSchematron = true;

  /**
   * What we are supposed to do in case an uri already exists.
   */
  private OverwriteBehavior overwrite = OverwriteBehavior.FAIL;

  /**
   * Whether to overwrite existing properties when an uri already exists.
   */
  private boolean overwriteExistingProperties = false;

  /**
   * Whether to create cross references in other existing documents.
   */
  private boolean createXRefs = true;

  /**
   * Whether to index the created document. Defaults to {@code true}.
   */
  private boolean index = true;

  /**
   * The loading zone where all files to load were uploaded.
   */
  private final LoadingZone loadingZone;

  /**
   * The directory where backups of the files processed by ant scripts are stored.
   */
  private final File backupDirectory;

  /**
   * Who should own the folder if it is created from this process.
   */
  private @Nullable String groupowner = null;

  /**
   * Whether to remove the loading zone and all uploaded files at the end of the loading thread.
   */
  private boolean removeLoadingZone = false;

  /**
   * Whether to create or update the manifest for every new document.
   */
  private boolean createManifest = true;

  /**
   * The workflow to add onto loaded documents.
   */
  private @Nullable AddWorkflow workflow = null;

  /**
   * The helper class to send notification to users.
   */
  private @Nullable SendNotification notificationSender = null;

  /**
   * Whether the user is a contributor.
   */
  private final boolean isContributor;

  /**
   * Whether to malware scan the files before loading them. Defaults to {@code true}.
   */
  private boolean malwareScan = true;

  /**
   * The string in XML format to be sent back to the user describing which files would be overwritten,
   * and which ones are already in use.
   */
  private @Nullable String overwriteSummaryAsXML = null;

  /**
   * Whether to run the folder synchronization.
   */
  private boolean syncFolder = false;

  /**
   * Create a new loading thread.
   *
   * @param username    The user loading the files.
   * @param contributor Whether the user is a contributor
   * @param group       The group to load into.
   * @param lZone       The structure containing information about the loading zone for this thread.
   */
  public LoadingThread(String username, boolean contributor, Group group, LoadingZone lZone) {
    super(username, "Loading", group);
    this.loadingZone = lZone;
    this.backupDirectory = new File(loadingZone.baseDirectory().getAbsolutePath()+".backup");
    // The backup directory is a sibling of the loading zone named with a ".backup" suffix, for
    // example "zone1" gets "zone1.backup". The result of mkdir is ignored, so an existing
    // directory is simply reused.
    this.backupDirectory.mkdir();
    this.isContributor = contributor;
    this.notificationSender = new SendNotification(this);
  }

  /**
   * Create a new loading thread.
   *
   * @param username    The user loading the files.
   * @param contributor Whether the user is a contributor
   * @param groupid     The ID of the group to load into.
   * @param groupname   The name of the group to load into.
   * @param lZone       The structure containing information about the loading zone for this thread.
   */
  public LoadingThread(String username, boolean contributor, Long groupid, String groupname, LoadingZone lZone) {
    super(username, "Loading", groupid, groupname);
    this.loadingZone = lZone;
    this.backupDirectory = new File(loadingZone.baseDirectory().getAbsolutePath()+".backup");
    // Same sibling ".backup" directory as in the other constructor, which process always deletes
    // at the end.
    this.backupDirectory.mkdir();
    this.isContributor = contributor;
    this.notificationSender = new SendNotification(this);
  }

  public void setMalwareScan(boolean scan) {
    this.malwareScan = scan;
  }

  /**
   * Sets whether to execute the Synchronization feature
   *
   * @param sync {@code true} to execute the feature, {@code false} otherwise.
   */
  public void setSyncFolder(boolean sync) {
    this.syncFolder = sync;
  }

  /**
   * Sets whether to remove the loading zone and all uploaded files at the end of the thread.
   *
   * @param removeLoadingZone Whether to remove the loading zone and all uploaded files at the end of the thread.
   */
  public void setRemoveLoadingZone(boolean removeLoadingZone) {
    this .removeLoadingZone = removeLoadingZone;
  }

  /**
   * Whether to create or update manifest for each document being created.
   *
   * @param createManifest Whether to create or update manifest for each document being created.
   */
  public void setCreateManifest(boolean createManifest) {
    this.createManifest = createManifest;
  }

  /**
   * Set the group who will be the group owner if the folder are created.
   *
   * @param groupowner The group or role who will be the owner.
   */
  public void setGroupowner(String groupowner) {
    this.groupowner = groupowner;
  }

  /**
   * @return The group who will be the group owner if the folder are created.
   */
  public @Nullable String getGroupOwner() {
    return groupowner;
  }

  /**
   * Set the workflow to add to the documents in the zip file.
   *
   * @param workflow The workflow object.
   */
  public void setWorkflow(@Nullable AddWorkflow workflow) {
    this.workflow = workflow;
  }

  /**
   * Set the helper used to notify users once the upload is complete.
   *
   * @param notificationSender The notification sender.
   */
  public void setNotificationSender(@Nullable SendNotification notificationSender) {
    this.notificationSender = notificationSender;
  }

  /**
   * @return The SendNotification object containing information about everything that happened
   * during the upload.
   */
  public SendNotification getNotificationSender() {
    return notificationSender;
  }

  /**
   * @return Whether the loading thread had any URI conflict with files already in PS.
   */
  public boolean hadConflicts() {
    return overwriteConflict;
  }

  /**
   * Set the the thread as cancelled, and the currently active LoadingThreadAction as cancelled as well.
   */
  @Override
  public void cancel() {
    super.cancel();
    // The active step is cancelled as well, so a long-running action can stop without waiting for
    // the next check in processFiles.
    if (this.currentAction != null) {
      this.currentAction.cancel();
    }
  }

  /**
   * Set the destination for this thread. This is where all the documents will be loaded.
   *
   * @param url The destination URL.
   */
  public void setDestination(URL url) {
    this.url = url;
  }

  /**
   * Defines what we are supposed to do in case a document to load already exists. See OverwriteBehavior.
   *
   * @param overwrite What to do in case of conflict.
   */
  public void setOverwrite(OverwriteBehavior overwrite) {
    this.overwrite = overwrite;
  }

  /**
   * Set whether to overwrite existing properties when a uri already exists.
   *
   * @param overwriteExistingProperties Whether to overwrite existing properties.
   */
  public void setOverwriteExistingProperties(boolean overwriteExistingProperties) {
    this.overwriteExistingProperties = overwriteExistingProperties;
  }

  /**
   * Set whether to create cross references in other existing documents.
   *
   * @param createXRefs Whether to create cross references in other existing documents.
   */
  public void setCreateXRefs(boolean createXRefs) {
    this.createXRefs = createXRefs;
  }

  /**
   * Set whether to index or not the created document.
   *
   * @param index Whether to index or not the created document.
   */
  public void setIndex(boolean index) {
    this.index = index;
  }

  /**
   * Set whether to validate loaded files.
   *
   * @param validate Whether to validate.
   */
  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /**
   * Set whether to validate loaded files using the applicable schematron.
   *
   * @param validateSchematron Whether to validate schematron.
   */
  public void setValidateSchematron(boolean validateSchematron) {
    this.validateSchematron = validateSchematron;
  }

  /**
   * Add an ant script to run before the files are registered.
   *
   * @param script Additional script to run.
   */
  public void addAntScript(AntScript script) {
    scripts.add(script);
  }

  /**
   * Load all the files in the loading zone and complete with a summary message.
   */
  public void process() {
    try {
      // update status
      updateStatus(Status.INPROGRESS, "Computing documents to upload...", false);

      // compute all files to load
      this.loadingZone.loadExistingFiles();

      // check empty upload
      if (this.loadingZone.isEmpty()) {
        updateStatus(Status.COMPLETED, "No files to load!");
        return;
      }

      // name
      int nb = this.loadingZone.getIncomingFiles().size();
      // For example, 1 gives "Loading 1 document/folder" and 3 gives "Loading 3 document/folders".
      setName("Loading "+nb+" document/folder"+(nb == 1 ? "" : "s"));

      // process all files and folders
      processFiles();

    } catch (Throwable t) {
      // Keeping the throwable lets writeThreadElements print its stack trace in the thread
      // details. When the exception has no message, the class name is used instead.
      this.badError = t;
      GENERAL_LOGGER.error("Unexpected error during upload", t);
      fail("Upload failed unexpectedly: "+(t.getMessage() == null? t.getClass().getName() : t.getMessage()));

    } finally {

      // always delete backup directory
      deleteFile(this.backupDirectory);

      // remove the loading zone
      if (this.removeLoadingZone) {
        deleteFile(this.loadingZone.baseDirectory());
      }
    }

    // completed
    int nbfiles = this.loadingZone.getIncomingFiles().size();
    int nburls  = this.loadingZone.getIncomingURLs().size();
    complete(toMessage(nbfiles, nburls, this.nbOfWarnings));
  }

  /**
   * Reset all options to default settings.
   */
  public void setDefaults() {
    this.scripts.clear();
    this.validate = true;
    this.validateSchematron = true;
    this.overwrite = OverwriteBehavior.FAIL;
    this.createXRefs = true;
    this.notificationSender = new SendNotification(this);
    this.index = true;
  }

  /**
   * Write additional details.
   */
  public void writeThreadElements(OutputPrinter out) {
    if (this.currentAction != null) {
      currentAction.print(out);
    }
    // The raw XML summary is copied only into XML output, since other output types cannot embed
    // it.
    if (this.overwriteSummaryAsXML != null && out.getType() == OutputType.XML) {
      out.field("summary", this.overwriteSummaryAsXML, OutputPrinter.FieldOption.XML_COPY);
    }
    if (this.nbOfWarnings > 0) {
      out.field("warnings", this.nbOfWarnings, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    if (this.badError != null) {
      StringWriter sw = new StringWriter();
      this.badError.printStackTrace(new PrintWriter(sw));
      out.field("stacktrace", sw.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    }
  }

  /**
   * Count the number of warnings.
   */
  @Override
  public void updateStatus(Status status, @Nullable String message, boolean log) {
    // Every WARNING status increments the count shown in the final message and is forwarded to the
    // notification sender when one is set, including warnings raised by backup failures.
    if (status == Status.WARNING) {
      this.nbOfWarnings++;
      if (this.notificationSender != null) {
        this.notificationSender.addWarning(message);
      }
    }
    super.updateStatus(status, message, log);
  }


// ----------------------------------------------------------------------------------------------
// File Processing
// ----------------------------------------------------------------------------------------------

  /**
   * Process the files found in the loading zone
   *
   * @throws IOException Any IO error during folder or document moving.
   */
  private void processFiles() throws IOException {
    // message
    updateStatus(Status.INPROGRESS, "Analysing documents to upload...", false);

    // malware scan
    if (this. malwareScan) {
      MalwareScan scan = new MalwareScan(this);
      currentAction = scan;
      scan.run(this.loadingZone.getIncomingFiles());
      // stop process right away
      if (wasCancelled() || hasError()) return;
    }
    currentAction = null;

    // run ant scripts
    Map<IncomingFile, File> backups = new HashMap<>();
    for (AntScript script : this.scripts) {
      if (wasCancelled()) return;
      currentAction = script;
      // The backup must be taken before the script runs, because the script may modify or delete
      // the file it processes.
      saveBackup(script.getProcessedFile(), backups);
      // The script is confirmed only when conflicts will be resolved without asking the user, that
      // is OVERWRITE or RENAME. The summary modes and FAIL leave it unconfirmed.
      script.setConfirmed(this.overwrite == OverwriteBehavior.OVERWRITE || this.overwrite == OverwriteBehavior.RENAME);
      script.run();
    }

    // check if new files have been created by the ant scripts
    List<IncomingFile> created = new ArrayList<>();
    if (!this.scripts.isEmpty()) {
      List<IncomingFile> original = new ArrayList<>(this.loadingZone.getIncomingFiles());
      this.loadingZone.loadExistingFiles();
      List<IncomingFile> all = new ArrayList<>(this.loadingZone.getIncomingFiles());
      // After the scripts run, files that no longer exist are dropped from the zone. A file that
      // still exists no longer needs its backup, so the backup is deleted and removed from the
      // map, leaving in the map only files that a revert would have to restore.
      for (IncomingFile file : all) {
        if (!file.exists()) {
          this.loadingZone.removeFile(file);
        } else {
          deleteFile(backups.remove(file));
        }
        // Files absent from the snapshot taken before reloading were produced by the scripts and
        // are collected so that a revert can delete them.
        if (!original.contains(file)) {
          created.add(file);
        }
      }
      original.clear();
      all.clear();
    }

    // stop process right away
    if (wasCancelled() || hasError()) {
      revert(backups, created);
      return;
    }

    // register files (and add cross-ref if needed)
    final String[] eventLabels = this.notificationSender == null ?
        null : this.notificationSender.getLabels();
    Register reg = new Register(this, this.loadingZone, this.url, this.overwrite, this.createManifest, eventLabels);
    reg.setOverwriteProperties(this.overwriteExistingProperties);
    reg.addFiles(this.loadingZone.getIncomingFiles());
    for (IncomingFile f : this.loadingZone.getMetadataFiles()) {
      if (!f.getFile().isDirectory() && f.getPath().startsWith("META-INF/_urls/")) {
        // each URL file must be inspected
        f.inspect(this.loadingZone);
        reg.addURL(f);
      }
    }
    OverwriteSummary summary = reg.checkOverwrite();
    // The upload stops before validation and registration in three cases: no summary at all, the
    // conflict marker, or a non-empty summary listing URIs to confirm. Only an empty, non-marker
    // summary lets loading continue.
    if (summary == null || summary == OverwriteSummary.CONFLICT_SUMMARY || !summary.isEmpty()) {
      // The conflict flag is true only for the dedicated conflict marker, not for an ordinary
      // non-empty summary, so hadConflicts() distinguishes the two.
      this.overwriteConflict = (summary == OverwriteSummary.CONFLICT_SUMMARY);
      if (summary != null)
        this.overwriteSummaryAsXML = summary.getXML();

      // delete processed files and report back
      revert(backups, created);
      // The metadata files created during the overwrite check are deleted here because nothing
      // will be registered on this path.
      handleMetadataFiles(reg.getFilesWithMetadataCreated(), false, true);
      return;
    }

    // now run the validations defined by the psml template
    this.currentAction = null;
    if (this.validate) {
      ValidatePSML validator = new ValidatePSML(this);
      this.currentAction = validator;

      this.updateStatus(Status.INPROGRESS, null, false);
      List<IncomingFile> psmls = new ArrayList<>();
      for (IncomingFile file : this.loadingZone.getMetadataFiles()) {
        if (file.getFile().getName().toLowerCase().endsWith(".psml")) {
          psmls.add(file);
        }
      }
      // PSML metadata files are validated first with errors reported as warnings, so a bad
      // metadata file does not fail the upload. The flag is reset before the incoming files are
      // validated with errors treated as errors.
      if (!psmls.isEmpty()) {
        validator.setErrorsAsWarnings(true);
        validator.run(psmls);
        validator.setErrorsAsWarnings(false);
      }
      validator.run(this.loadingZone.getIncomingFiles());
    }

    // inspect each file with new metadata files (only for new documents)
    handleMetadataFiles(reg.getFilesWithMetadataCreated(), true, false);

    // stop process right away
    if (wasCancelled() || hasError()) {
      revert(backups, created);
      return;
    }

    // perform registration (create folders and create documents)
    this.currentAction = reg;
    this.updateStatus(Status.INPROGRESS, null, false);
    reg.perform();

    // stop process right away
    if (wasCancelled() || hasError()) {
      // Cancellation or an error during registration reverts only the loading zone files through
      // the backups; whether the registration undid its own changes is left to Register.
      revert(backups, created);
      return;
    }

    // stop process right away
    if (wasCancelled()) return;

    // Migration for transclusion and cross-references
    // Always called to process comments
    MediateFragments mediator = new MediateFragments(this, this.createXRefs,
          this.overwriteExistingProperties, eventLabels, reg.getReverts(), this.url);
    for (IncomingFile file : this.loadingZone.getIncomingFiles()) {
      File backup = reg.getBackupFile(file);
      IncomingFile metadata = this.loadingZone.getCorrespondingMetadataFile(file);
      boolean justCreated = reg.wasCreated(file.getUriID());
      // Skip files that have a metadata file unless there is an explicit HAS_METADATA attribute,
      // and new files without metadata file when cross-references are not created
      boolean metadataElement = "true".equals(file.getAttribute(FileAttribute.HAS_METADATA));
      // A file that has a metadata file is skipped unless it carries an explicit HAS_METADATA
      // attribute. A newly created file without metadata is skipped only when cross-references are
      // off and it has no such attribute. Skipped files are still passed to the mediator, which
      // receives the flag.
      boolean skip = (metadata != null && !metadataElement) ||
          (metadata == null && !this.createXRefs && justCreated && !metadataElement);

      mediator.addURI(file.getUriID(), justCreated, backup, metadata == null? null : metadata.getFile(), skip);
    }

    // Metadata for URLs
    for (IncomingFile url : this.loadingZone.getIncomingURLs()) {
      boolean justCreated = reg.wasCreated(url.getUriID());
      // Migrate metadata for URLs if:
      // - it is a new URL (we need metadata) OR
      // - overwrite is set to true
      // (default is to migrate only if new)
      if ("true".equals(url.getAttribute(FileAttribute.HAS_METADATA)) &&
          (justCreated || this.overwriteExistingProperties)) {
        mediator.addURI(url.getUriID(), justCreated, null, url.getFile(), false);
      }
    }

    this.currentAction = mediator;
    this.updateStatus(Status.INPROGRESS, null, false);
    mediator.run();

    // stop process right away
    if (wasCancelled() || hasError()) {
      // Once the mediation has failed, the registration has already changed ObvaVik, so the
      // registration itself is reverted rather than the file backups. Its temporary files are
      // cleaned up in both outcomes.
      reg.revert();
      reg.cleanup();
      return;
    }

    // cleanup all temporary files created by the registration process
    reg.cleanup();
    this.currentAction = null;

    // run the synchronization feature
    if (this.syncFolder) {
      SyncFolder sync = new SyncFolder(this, this.url);
      this.currentAction = sync;
      sync.run(this.loadingZone.getIncomingFiles());

      // stop process right away
      if (wasCancelled() || hasError()) return;
    }

    // Compute resources at the publication level
    Set<Long> pubupdates = reg.getPublicationUpdateUris();
    // The set returned by the registration is modified in place by adding the mediator's URIs, so
    // duplicates across both sources are updated only once.
    pubupdates.addAll(mediator.getPublicationUpdateUris());
    for (Long puriid : pubupdates) {
      Publications.updateURI(puriid);
    }

    // now run schematron validation
    if (this.validateSchematron) {
      ValidateSchematron validator = new ValidateSchematron(this);
      this.currentAction = validator;

      this.updateStatus(Status.INPROGRESS, null, false);
      validator.run(this.loadingZone.getIncomingFiles());

      // stop process right away
      if (wasCancelled() || hasError()) return;

      this.currentAction = null;
    }

    // indexer, also used by the workflow
    Index indexer = new Index(this);

    // add workflow
    if (this.workflow != null) {
      this.currentAction = workflow;
      this.updateStatus(Status.INPROGRESS, null, false);
      workflow.addWorkflow(this.loadingZone.getIncomingFiles(), indexer);

      // stop process right away
      if (wasCancelled() || hasError()) return;

      this.currentAction = null;
    }

    // add index information
    if (this.index) {

      // stop process right away
      if (wasCancelled()) return;

      indexer.setPublicationUpdates(reg.getPublicationUpdates());
      for (Long destFolderID : reg.getCreatedFolderURIIDs()) {
        indexer.addURI(destFolderID, true);
      }
      for (IncomingFile file : this.loadingZone.getIncomingFiles()) {
        indexer.addURI(file.getUriID(), reg.wasCreated(file.getUriID()));
      }
      for (IncomingFile f : this.loadingZone.getMetadataFiles()) {
        Long uriid = f.getUriID();
        // Metadata files that were never inspected have no URI ID, so they are not indexed.
        if (uriid != null) {
          indexer.addURI(f.getUriID(), reg.wasCreated(f.getUriID()));
        }
      }
      for (Long xrefUriID : reg.getXRefUris()) {
        indexer.addURI(xrefUriID, reg.wasCreated(xrefUriID));
      }
      for (Long targetUriID : mediator.getTargetTranscludingUris()) {
        indexer.addURI(targetUriID, reg.wasCreated(targetUriID));
      }
      indexer.setCommentUris(reg.getCommentUris());

      // run index
      this.currentAction = indexer;
      this.updateStatus(Status.INPROGRESS, null, false);
      indexer.run();

      // stop process right away
      if (wasCancelled() || hasError()) return;

      this.currentAction = null;
    }

    // notify users
    if (this.notificationSender != null) {
      this.currentAction = notificationSender;
      this.updateStatus(Status.INPROGRESS, null, false);
      this.notificationSender.setDestinationFolderURIID(reg.getDestinationFolderURIID());
      this.notificationSender.send(this.loadingZone.getIncomingFiles());

      // stop process right away
      if (wasCancelled() || hasError()) return;

      this.currentAction = null;
    }

    // remove everything
    for (File f : this.loadingZone.baseDirectory().listFiles()) {
      deleteFile(f);
    }
  }

  /**
   * Create a backup file
   *
   * @param processedFile the processed file
   * @param backups the backups map in which to store each backup.
   */
  private void saveBackup(IncomingFile processedFile, Map<IncomingFile, File> backups) {
    File backup = new File(this.backupDirectory, processedFile.getPath());
    try {
      // The third argument keeps the original modification date on the backup copy. A failed copy
      // only adds a warning, so that file cannot be restored by a revert.
      FileUtils.copyFile(processedFile.getFile(), backup, true);
    } catch (IOException e) {
      updateStatus(Status.WARNING, "Failed to create backup file for "+processedFile.getPath()+": "+e.getMessage());
      return;
    }
    backups.put(processedFile, backup);
  }

  /**
   * Replaces each file by the corresponding backup files, and delete each created files.
   *
   * @param backups Each backup file by processed incoming file.
   * @param created Each file created by the ant script.
   */
  private void revert(Map<IncomingFile, File> backups, List<IncomingFile> created) {
    // revert all replaced files
    for (Entry<IncomingFile, File> e : backups.entrySet()) {
      IncomingFile original = e.getKey();
      File backup = e.getValue();
      try {
        // A backup is copied back only when the original file is gone. A file that was modified
        // but still exists is left as the script wrote it, and the backup is deleted either way.
        if (!original.getFile().exists()) {
          FileUtils.copyFile(backup, original.getFile(), true);
        }
        deleteFile(backup);
      } catch (IOException ex) {
        updateStatus(Status.WARNING, "Failed to revert backup file for "+original.getPath()+": "+ex.getMessage());
      }
    }
    // delete all created files
    for (IncomingFile createdFile : created) {
      deleteFile(createdFile.getFile());
    }
  }

  /**
   * Performs the following operations on each file with metadata
   *
   * <ol>
   *   <li>Inspect the file (reads uriid)</li>
   *   <li>Remove and delete the incoming metadata file if needed (if something has failed, revert parameter is true)</li>
   * </ol>
   *
   * @param files  The list of files to process.
   * @param inspect Whether to inspect each file with metadata.
   * @param revert Whether to delete recursively the corresponding metadata file.
   *
   * @throws IOException if a deletion failed.
   */
  private void handleMetadataFiles(List<IncomingFile> files, boolean inspect, boolean revert) throws IOException {
    for (IncomingFile f : files) {
      IncomingFile md = this.loadingZone.getCorrespondingMetadataFile(f);
      // Files whose metadata failed validation are not inspected, so their URI ID is not read from
      // that metadata.
      if (inspect && md != null && !"true".equals(md.getAttribute(FileAttribute.VALIDATION_FAILED))) {
        f.inspect(this.loadingZone);
      }
      if (revert) {
        // When revert is true this assumes a corresponding metadata file exists, since md is used
        // without a null check.
        this.loadingZone.removeFile(md);
        // Make sure the metadata file is in the base directory
        File mf = md.getFile();
        // Deletion is refused for any metadata file whose canonical path lies outside the loading
        // zone base directory. Canonical paths resolve ".." segments and symbolic links, so a
        // metadata path built from uploaded entry names cannot reach files elsewhere. The thrown
        // IOException propagates out of processFiles to the catch block in process.
        if (!mf.getCanonicalPath().startsWith(this.loadingZone.baseDirectory().getCanonicalPath())) {
          GENERAL_LOGGER.error("Path is outside base folder: {}", md.getFile().getPath());
          throw new IOException("Path is outside base folder");
        }
        FileUtils.deleteQuietly(mf);
      }
    }
  }

  /**
   * Recursively delete the specified file.
   *
   * @param file The file to delete.
   */
  public static void deleteFile(@Nullable File file) {
    if (file == null || !file.exists()) return;
    if (file.isDirectory()) {
      File[] all = file.listFiles();
      // Children are deleted first because File.delete fails on a non-empty directory. Failures
      // are ignored silently.
      if (all != null && all.length > 0) {
        for (File child : all) {
          deleteFile(child);
        }
      }
    }
    file.delete();
  }

  /**
   * Complete message once files have been loaded.
   *
   * @return The message to display as message for this loading thread.
   */
  private String toMessage(int documentCount, int urlCount, int warningCount) {
    if (overwriteSummaryAsXML != null) {
      return "Overwrite confirmation needed";
    }
    StringBuilder m = new StringBuilder();
    m.append("Successfully uploaded ").append(documentCount).append(" document");
    // The plural is added only above one, so zero reads "0 document".
    if (documentCount > 1) m.append('s');

    if (urlCount > 0) m.append(" and ").append(urlCount).append(" URL");
    // This check sits outside the URL block, but it can only apply when urlCount is at least 2, so
    // its output is unaffected.
    if (urlCount > 1) m.append('s');

    if (warningCount > 0) {
      m.append(" with ").append(warningCount).append(" warning");
      if (warningCount > 1) m.append('s');
    }

    return m.toString();
  }

}

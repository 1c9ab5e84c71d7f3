package com.obvavik.load;

import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.XMLHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Step 3 of a load: checks that each PSML file is well-formed XML whose root element is the PSML
 * {@code document} element. A file that fails gets the attribute
 * {@link FileAttribute#VALIDATION_FAILED}; the thread fails, or only gets a warning when errors are
 * reported as warnings.
 */
public final class ValidatePSML extends ProgressAction {

  private boolean errorsAsWarnings = false;

  /**
   * @param dad the loading thread
   */
  public ValidatePSML(LoadingThread dad) {
    super(dad);
  }

  /**
   * @param warnings whether invalid files are reported as warnings instead of failing the thread
   */
  public void setErrorsAsWarnings(boolean warnings) {
    this.errorsAsWarnings = warnings;
  }

  @Override
  public String name() {
    return "Validate PSML";
  }

  /**
   * Validates the PSML files of the list (other files are skipped).
   *
   * @param files the files to validate
   */
  public void run(List<IncomingFile> files) {
    // Both counters are reset so that progress restarts at zero if the action runs again.
    this.current = 0;
    this.total = files.size();
    for (IncomingFile file : files) {
      if (this.cancelled) return;
      // The counter goes up before the skip, so files that are not PSML still move the progress
      // on.
      this.current++;
      // The extension match ignores case, and directories are never validated.
      if (!file.getFile().isFile() || !file.getFile().getName().toLowerCase().endsWith(".psml")) continue;
      List<String> errors = validate(file);
      Map<FileAttribute, String> atts = file.getAttributes();
      if (errors.isEmpty()) {
        // A file that passes loses a failure mark from an earlier run; its attributes are written
        // back only when such a mark was removed.
        if (atts.remove(FileAttribute.VALIDATION_FAILED) != null) FileAttributes.putAttributes(file.getFile(), atts);
        continue;
      }
      atts.put(FileAttribute.VALIDATION_FAILED, "true");
      FileAttributes.putAttributes(file.getFile(), atts);
      String message = "Invalid PSML " + file.getPath() + ": " + String.join("; ", errors);
      if (this.errorsAsWarnings) {
        this.parent.updateStatus(ProcessStage.Status.WARNING, message);
      } else {
        // The first invalid file ends the run, so the files after it are not validated.
        this.parent.fail(message);
        return;
      }
    }
  }

  private static List<String> validate(IncomingFile file) {
    List<String> errors = new ArrayList<>();
    DefaultHandler root = new DefaultHandler() {
      private boolean first = true;
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Only the first element is checked: it must be in no namespace and have the local name
        // "document".
        if (this.first && (!uri.isEmpty() || !"document".equals(localName)))
          errors.add("the root element must be 'document', found '" + qName + "'");
        this.first = false;
      }
    };
    try (InputStream in = Files.newInputStream(file.getFile().toPath())) {
      XMLHelpers.parse(in, root, errors, null);
    } catch (IOException ex) {
      // A file that cannot be read counts as invalid, in the same way as a parse error.
      errors.add("unable to read the file: " + ex.getMessage());
    }
    return errors;
  }
}

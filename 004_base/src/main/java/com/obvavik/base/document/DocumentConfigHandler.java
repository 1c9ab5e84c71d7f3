package com.obvavik.base.document;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects creation, editor, role and publishing target subtrees as XML strings
 * and merges label and publishing settings; one instance holds the state of one parse.
 */
public final class DocumentConfigHandler extends DefaultHandler {

  /** Active XML writer for projected subtrees. */
  private @Nullable XMLWriter xml = null;

  /** Whether sub-elements should be interpreted as publishing actions. */
  private boolean inPublishing = true;

  /** Whether creation block was found in document config. */
  private boolean creationFound = false;

  /** Whether labeling should override default config. */
  private boolean overrideLabeling = false;

  /** Whether publishing should override default config. */
  private boolean overridePublishing = false;

  /** Whether editing override should be used in output. */
  private boolean overrideEditing = false;

  /** Targets overridden explicitly by document config. */
  private List<String> overrideTargets;

  /** Publish action currently being populated. */
  private @Nullable PublishAction currentAction = null;

  /** Last label category read from configuration. */
  private @Nullable LabelType currentLabelType = null;

  /** Parsed publishing actions. */
  private final List<PublishAction> actions;

  /** Document-level label overrides parsed from XML. */
  private @Nullable LabelConfig myLabels = null;

  /** Creation configuration as raw XML snippet. */
  private @Nullable String creation;

  /** Current target role attribute for read access filtering. */
  private @Nullable String currentTargetRole = null;

  /** Editor configuration blocks captured from source parsing. */
  private final List<String> editing;

  /** Role configuration blocks captured from source parsing. */
  private final List<String> roles = new ArrayList<>();

  /** Active label configuration for output. */
  private @Nullable LabelConfig labelConfig;

  /** Indicates presence of a top-level document-config node. */
  private boolean isDocumentConfig = false;

  /** Document type used when source defaults are not explicitly provided. */
  private final @Nullable String doctype;

  /**
   * Creates a new handler without explicit defaults.
   */
  DocumentConfigHandler() {
    this(null, null, null);
  }

  /**
   * Creates a new handler that will skip targets already overridden.
   *
   * @param overrideTargets Targets already overridden, which are skipped.
   */
  DocumentConfigHandler(final List<String> overrideTargets) {
    this(null, null, overrideTargets);
  }

  /**
   * Creates a new handler with default labels and document type.
   *
   * @param labels     Default label configuration.
   * @param documenttype Document type used when source defaults are not explicitly set.
   */
  public DocumentConfigHandler(@Nullable LabelConfig labels, @Nullable String documenttype) {
    this(labels, documenttype, null);
  }

  /**
   * Creates a new handler with explicit defaults and optional override targets.
   *
   * @param labels         Default label configuration.
   * @param documenttype   Document type used when source defaults are not explicitly set.
   * @param overrideTargets Targets already overridden, which are skipped.
   */
  DocumentConfigHandler(@Nullable LabelConfig labels, @Nullable String documenttype, @Nullable List<String> overrideTargets) {
    this.doctype = documenttype;
    this.creation = null;
    this.editing = new ArrayList<>();
    this.actions = new ArrayList<>();
    this.labelConfig = labels == null ? null : new LabelConfig(labels);
    // Copied so adding overridden targets during parsing never changes the caller's list.
    this.overrideTargets = overrideTargets == null ? new ArrayList<>() : new ArrayList<>(overrideTargets);
  }

  @Override
  public void startDocument() {
    // Only creation is reset per document; other collected state carries across parses with the
    // same instance.
    this.creation = null;
  }

  /**
   * Returns whether a creation block was found in the source.
   *
   * @return true when a creation section was seen.
   */
  boolean creationWasFound() {
    return this.creationFound;
  }

  /**
   * Returns whether publishing actions define an override.
   *
   * @return true when publishing overrides defaults.
   */
  boolean overridePublishing() {
    return this.overridePublishing;
  }

  /**
   * Returns whether labeling configuration defines an override.
   *
   * @return true when labeling overrides defaults.
   */
  boolean overrideLabeling() {
    return this.overrideLabeling;
  }

  /**
   * Returns the targets that have been overridden.
   *
   * @return target list.
   */
  public List<String> overrideTargets() {
    return this.overrideTargets;
  }

  /**
   * Sets the targets that have been overridden.
   *
   * @param targets target values.
   */
  void setOverrideTargets(final List<String> targets) {
    this.overrideTargets = new ArrayList<>(targets);
  }

  /**
   * Returns creation XML configuration.
   *
   * @return creation configuration, if any.
   */
  public @Nullable String getCreation() {
    return this.creation;
  }

  /**
   * Returns all parsed publish actions.
   *
   * @return list of publish actions.
   */
  List<PublishAction> getPublishActions() {
    return this.actions;
  }

  /**
   * Returns editing/editor configuration values.
   *
   * @return editor blocks.
   */
  public List<String> getEditing() {
    return this.editing;
  }

  /**
   * Returns role fragment blocks.
   *
   * @return role blocks.
   */
  public List<String> getRoles() {
    return this.roles;
  }

  /**
   * Returns active label configuration.
   *
   * @return label configuration.
   */
  @Nullable LabelConfig getLabelConfig() {
    return this.labelConfig;
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    if ("document-config".equals(lName)) this.isDocumentConfig = true;
    if ("creation".equals(lName)) {
      this.creationFound = true;
      // A disabled creation leaves xml null, so its content is not captured and creation stays as
      // the empty string.
      if (!"true".equals(atts.getValue("disabled"))) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else {
        // particular case in creation where we want to disable creation so will use creation=""
        this.creation = "";
      }
    } else if ("editing".equals(lName)) {
      this.overrideEditing = "true".equals(atts.getValue("override"));
      // Only an override discards editors gathered before; otherwise new editors are appended.
      if (this.overrideEditing) this.editing.clear();
    } else if ("editor".equals(lName)) {
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else if ("publishing".equals(lName)) {
      this.inPublishing = true;
      this.overridePublishing = "true".equals(atts.getValue("override"));
      // Override clears earlier actions, for example those from a default config parsed into the
      // same handler.
      if (this.overridePublishing) this.actions.clear();
    } else if (this.inPublishing && "action".equals(lName)) {
      String type = atts.getValue("type");
      this.currentAction = new PublishAction(type);
      // Actions inside document-config start with a psml source for the doctype, or "default" when
      // it is empty; a later source element replaces these keys.
      if (this.isDocumentConfig) {
        // when in document-config, we will add the default source from the doctype
        this.currentAction.setSource("document", "psml", Strings.isEmpty(this.doctype) ? "default" : this.doctype);
      }
    } else if (this.currentAction != null && "target".equals(lName)) {
      String name = atts.getValue("name");
      // Targets are keyed as "type:name"; one already overridden is skipped, so xml stays null and
      // nothing is captured for it.
      if (!this.overrideTargets.contains(this.currentAction.type+":"+name)) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
        this.currentTargetRole = atts.getValue("role");
        String override = atts.getValue("override");
        // Recording the key makes later parses with these targets skip the same target.
        if ("true".equals(override))
          this.overrideTargets.add(this.currentAction.type+":"+name);
      }
    } else if (this.currentAction != null && "source".equals(lName)) {
      this.currentAction.setSource(atts.getValue("type"), atts.getValue("extension"), atts.getValue("document-type"));
    } else if ("labeling".equals(lName)) {
      this.overrideLabeling = "true".equals(atts.getValue("override"));
      this.myLabels = null;
      if (this.labelConfig == null || this.overrideLabeling)
        this.labelConfig = new LabelConfig("");
    } else if ("labels".equals(lName)) {
      // Label types map from attribute form, for example "some-type" to SOME_TYPE; an unknown or
      // missing type throws from valueOf or toUpperCase.
      this.currentLabelType = LabelType.valueOf(atts.getValue("type").toUpperCase().replace('-', '_'));
    } else if (this.labelConfig != null && this.currentLabelType != null && "label".equals(lName)) {
      String name = atts.getValue("name");
      String description = atts.getValue("description");
      String color = atts.getValue("color");
      String fragmenttypes = atts.getValue("fragmenttypes");
      LabelInfo label = new LabelInfo(name, description, fragmenttypes);
      label.setColor(color);
      // Labels are first gathered separately and merged into labelConfig only when labeling ends.
      if (this.myLabels == null) this.myLabels = new LabelConfig("");
      this.myLabels.add(this.currentLabelType, label, false);
    } else if ("roles".equals(lName)) {
      this.roles.clear();
    } else if ("role".equals(lName)) {
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    }
    // Runs after the branches, so the element that starts a capture is written as the root of its
    // own snippet.
    if (this.xml != null) {
      try {
        // Local names only are written because the writer is not namespace aware.
        this.xml.openElement(lName);
        for (int i = 0; i < atts.getLength(); i++) {
          this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+lName, ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    // Closed before the branches below, so each captured snippet is complete when turned into a
    // string.
    if (this.xml != null) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+lName, ex);
      }
    }
    if ("creation".equals(lName)) {
      if (this.xml != null)
        this.creation = this.xml.toString();
      this.xml = null;
    } else if ("publishing".equals(lName)) {
      this.inPublishing = false;
    } else if ("labeling".equals(lName)) {
      if (this.myLabels != null) {
        // Merged in at the end of labeling so an override that replaced labelConfig at the start
        // keeps only these labels.
        this.labelConfig.addAll(this.myLabels);
      }
    } else if ("editor".equals(lName)) {
      if (this.xml != null)
        this.editing.add(this.xml.toString());
      this.xml = null;
    } else if ("role".equals(lName)) {
      if (this.xml != null)
        this.roles.add(this.xml.toString());
      this.xml = null;
    } else if (this.currentAction != null && "action".equals(lName)) {
      this.actions.add(this.currentAction);
      this.currentAction = null;
    } else if (this.currentAction != null && "target".equals(lName) && this.xml != null) {
      this.currentAction.addTarget(this.xml.toString(), this.currentTargetRole);
      this.xml = null;
      this.currentTargetRole = null;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.xml != null) {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  /**
   * Serialises labels and publishing settings for the given role.
   *
   * @param output XML output writer.
   * @param role   Role used to filter publishing actions.
   */
  public void toXML(XMLWriter output, Role role) throws IOException {
    if (this.isDocumentConfig) {
      output.openElement("document-config");
      // An empty creation string marks disabled creation and is written as nothing.
      if (this.creation != null)
        output.writeXML(this.creation);
      output.openElement("editing");
      if (this.overrideEditing) output.attribute("override", "true");
      for (String editor : this.editing) {
        output.writeXML(editor);
      }
      output.closeElement();
      output.openElement("labeling");
      if (this.overrideLabeling) output.attribute("override", "true");
      // Labels are written only when labelConfig is set, either from the constructor or a labeling element.
      if (this.labelConfig != null) {
        for (LabelType type : this.labelConfig.getTypes()) {
          output.openElement("labels");
          output.attribute("type", type.key());
          for (LabelInfo info : this.labelConfig.getLabelInfos(type)) {
            output.openElement("label");
            output.attribute("name", info.name());
            if (info.description() != null)
              output.attribute("description", info.description());
            if (info.fragmenttypes() != null)
              output.attribute("fragmenttypes", info.fragmenttypes());
            if (info.getColor() != null)
              output.attribute("color", info.getColor());
            output.closeElement();
          }
          output.closeElement();
        }
      }
      output.closeElement();
    }
    output.openElement("roles");
    for (String r : this.roles) {
      output.writeXML(r);
    }
    output.closeElement();
    output.openElement("publishing");
    if (this.overridePublishing) output.attribute("override", "true");
    for (PublishAction action : this.actions) {
      // Actions with no target visible to this role write nothing.
      action.toXML(output, role);
    }
    output.closeElement();
    if (this.isDocumentConfig) {
      output.closeElement();
    }
  }

  /**
   * State information about a publishing action.
   * <p>Facilitates the creation of the document-config XML.</p>
   */
  public static class PublishAction {

    private final String type;
    private final Map<String, String> source = new HashMap<>();
    private final List<String> targets = new ArrayList<>();
    private final Map<String, Role> targetRoles = new HashMap<>();

    PublishAction(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return this.type;
    }

    public String getType() {
      return this.type;
    }


    void addTarget(String xml, @Nullable String role) {
      this.targets.add(xml);
      Role r = toRole(role);
      if (r != null) this.targetRoles.put(xml, r);
    }

    private @Nullable Role toRole(@Nullable String role) {
      if (role == null) return null;
      switch (role) {
        case "manager":
          return Role.MANAGER;
        case "contributor":
          return Role.CONTRIBUTOR;
        case "approver":
          return Role.APPROVER;
        default:
          return null;
      }
    }

    void setSource(String sourceType, String extension, String doctype) {
      if (!Strings.isEmpty(sourceType)) {
        this.source.put("type", sourceType);
        if (!Strings.isEmpty(extension)) {
          this.source.put("extension", extension);
        }
        if (!Strings.isEmpty(doctype)) {
          this.source.put("document-type", doctype);
        }
      }
    }

    /**
     * Serialises this action for the given role if available.
     *
     * @param xml  XML output writer.
     * @param role Role used to filter available targets.
     */
    public void toXML(XMLWriter xml, @Nullable Role role) throws IOException {
      List<String> tempTargets = new ArrayList<>();
      for (String target : this.targets) {
        Role targetRole = this.targetRoles.get(target);
        // An untagged target or a null role shows the target to everyone; otherwise the viewer's
        // role must rank equal or higher.
        if (targetRole == null || role == null || targetRole == role || firstHigherOrEquals(role, targetRole)) {
          tempTargets.add(target);
        }
      }
      // An action with no visible targets is left out entirely rather than written empty.
      if (tempTargets.isEmpty()) return;
      xml.openElement("action");
      xml.attribute("type", this.type);
      // Extension and document type are written only when a source type exists, matching
      // setSource.
      if (this.source.containsKey("type")) {
        xml.openElement("source");
        xml.attribute("type", this.source.get("type"));
        if (this.source.containsKey("extension"))
          xml.attribute("extension", this.source.get("extension"));
        if (this.source.containsKey("document-type"))
          xml.attribute("document-type", this.source.get("document-type"));
        xml.closeElement();
      }
      for (String target : tempTargets) {
        xml.writeXML(target);
      }
      xml.closeElement();
    }

    /**
     * Ranking is APPROVER above MANAGER above CONTRIBUTOR; for example MANAGER sees CONTRIBUTOR
     * targets but not APPROVER ones.
     */
    private boolean firstHigherOrEquals(Role first, Role second) {
      if (first == Role.APPROVER) return true;
      if (first == Role.MANAGER && second != Role.APPROVER) return true;
      return first == Role.CONTRIBUTOR && second != Role.APPROVER && second != Role.MANAGER;
    }

    /**
     * Checks whether this action matches a source description.
     *
     * @param type   Source type.
     * @param ext    Optional extension.
     * @param dtype  Optional document type.
     *
     * @return true if the source parameters match this action.
     */
    boolean matchesSource(@Nullable String type, @Nullable String ext, @Nullable String dtype) {
      // A null type matches every action; a given extension must match exactly, while a given
      // document type also matches actions that set none.
      if (type == null) return true;
      if (!type.equals(this.source.get("type"))) return false;
      if (ext != null) {
        String extension = this.source.get("extension");
        if (!ext.equals(extension)) return false;
      }
      if (dtype != null) {
        String documenttype = this.source.get("document-type");
        if (documenttype == null) return true;
        return documenttype.equals(dtype);
      }
      return true;
    }
  }
}

package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.File;

/**
 * Rules for the details form that members of a group fill in.
 */
public final class MemberGroupDetailsRule {

  /** Folder of the group template holding the details forms. */
  private static final String FOLDER = "member/details/";

  private MemberGroupDetailsRule() {
  }

  /**
   * Loads the group's details form from its template: "member/details/[form].xml", or the legacy
   * "member/details/[form].properties".
   *
   * @param group the group, which must have a details form
   * @return the configuration of the member details
   * @throws FoundationException if the group has no details form, or it is missing or invalid
   */
  public static MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    String form = group.getDetailsForm();
    if (form == null) throw new FoundationException("Group " + group.getName() + " has no details form");
    TemplateFiles files = new TemplateFiles(GroupRule.getTemplate(group));
    // The XML form is looked up first; when both files exist the properties file is ignored.
    File xml = files.findFile(FOLDER + form + ".xml");
    if (xml != null) return MemberDetailsConfig.parse(xml);
    File properties = files.findFile(FOLDER + form + ".properties");
    if (properties != null) return MemberDetailsConfig.loadProperties(properties);
    // Reached only when neither file exists in the template.
    throw new FoundationException("Details form " + form + " not found for group " + group.getName());
  }
}

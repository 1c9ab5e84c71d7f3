/*
 * Lists the member configuration files found in a project member's template folder. Groups that
 * are not projects get a forbidden check; otherwise viewing requires both member and group view
 * permission. The folder path is built from the context path, the group name and the member id.
 * Only entries matching one of five fixed file names are printed.
 */
package com.obvavik.publisher;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Lists the member configuration files of a project.
 * 
 * Supports XML and JSON responses.
 */
@Requires(database = true, member = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ListMemberConfigs implements Generator, SingleCheck {

  /**
   * Checks the access to this service.
   */
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    Member member = req.getMember();
    // Assertions run only when enabled, so a missing group or member would otherwise surface later
    // as a NullPointerException.
    assert group != null && member != null;
    // GroupRule decides whether the group is a project; any other group is refused outright.
    if (!GroupRule.isProject(group))
      return new ForbiddenCheck();
    return new ViewMemberCheck(member, new ViewGroupCheck(group));
  }

  /**
   * Responds to the request.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;
    // Hyphens in the group name become folder levels: group "acme-docs" with member id 42 maps to
    // WEB-INF/config/template/acme/docs/member/42 under the context path.
    File root = new File(Settings.getContextPath(), "WEB-INF/config/template/" + group.getName().replace('-', '/') + "/member/" + member.getId());
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-configs");
    out.field("project", group.getName());
    out.field("user", member.getId().longValue());
    // listFiles returns null when the folder is missing, is not a directory, or cannot be read.
    // The files collection is then left out, and the object still carries project and user.
    File[] files = root.listFiles();
    if (files != null) {
      out.startCollection("files", CollectionOption.JSON_ONLY);
      for (File file : files) {
        if (isConfigFileName(file.getName()))
          out.writeFile(file, 0, false);
      }
      out.endCollection();
    }
    out.endObject();
  }

  private static boolean isConfigFileName(@Nullable String filename) {
    // Matching is exact and case-sensitive against the five export and import names; a null name
    // never matches.
    return filename != null
        && (filename.equals("word-export-config.xml")
         || filename.equals("word-export-template.docx")
         || filename.equals("pdf-export-config.xml")
         || filename.equals("word-import-config.xml")
         || filename.equals("psml-split-config.xml")
        );
  }

}

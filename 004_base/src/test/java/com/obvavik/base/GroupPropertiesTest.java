package com.obvavik.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.rule.GroupMediator;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.testing.TestWebApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Group properties, set by editing a group, inherited from the project and the defaults.
 */
class GroupPropertiesTest {

  @Test
  void setByEditingTheGroupsAndInherited() throws Exception {
    long projectId = TestWebApp.group("gp53");
    long teamId = TestWebApp.group("gp53-team");
    Path file = TestWebApp.folder().toPath().resolve("WEB-INF/config/template/gp53/config/project.properties");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "documentStatusApprover=fixed\ncustom=1\n");
    try (Database db = Database.open()) {
      Group project = DatabaseQuery.getGroupById(db, projectId);
      Group team = DatabaseQuery.getGroupById(db, teamId);
      assertEquals("true", GroupProperties.get(db, team).getProperty("stripHtmlEmailFooter"));
      edit(db, project, "mailReturnedAddress", "back@example.org", "documentStatusApprover", "mine", "unknown", "x");
      Properties props = GroupProperties.get(db, team);
      assertEquals("back@example.org", props.getProperty("mailReturnedAddress"));
      assertEquals("fixed", props.getProperty("documentStatusApprover"));
      assertEquals("1", props.getProperty("custom"));
      assertNull(props.getProperty("unknown"));
      edit(db, team, "mailReturnedAddress", "team@example.org");
      assertEquals("team@example.org", GroupProperties.get(db, team).getProperty("mailReturnedAddress"));
      edit(db, project, "mailReturnedAddress", "back@example.org", "mailRejectedAddress", "no@example.org");
      assertEquals("no@example.org", GroupProperties.get(db, team).getProperty("mailRejectedAddress"));
      assertEquals("back@example.org", GroupProperties.get(db, project).getProperty("mailReturnedAddress"));
      edit(db, project);
      assertEquals("", GroupProperties.get(db, project).getProperty("mailReturnedAddress"));
      assertEquals("", GroupProperties.get(db, team).getProperty("mailRejectedAddress"));
      edit(db, project, "mailRejectedAddress", "again@example.org");
      assertEquals("again@example.org", GroupProperties.get(db, project).getProperty("mailRejectedAddress"));
    }
  }

  /** Edits the properties of a group as the program does, with names and values in pairs. */
  private static void edit(Database db, Group group, String... nameValues) throws Exception {
    GroupMediator mediator = new GroupMediator(db);
    for (int i = 0; i + 1 < nameValues.length; i += 2) mediator.setProperty(nameValues[i], nameValues[i + 1]);
    mediator.edit(group, false, true, true);
  }
}

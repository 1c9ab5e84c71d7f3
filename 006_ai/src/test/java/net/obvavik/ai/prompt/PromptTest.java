/*
 * Tests that a prompt template read from XML gets its settings and renders into a prompt, that a
 * temperature outside zero to one is refused, and how file content reports its type and text.
 * Rendering takes a map of parameters: text placeholders get their values, and attachment
 * references get data URIs. The XML case goes through XmlFormat.parse and then toPrompt, and
 * checks the rendered parts by their position in the user list.
 */
package net.obvavik.ai.prompt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The prompt model, its metadata and file-backed content.
 */
class PromptTest {

  @Test
  void promptFileGivesMetadataAndRendersWithAttachment(@TempDir Path dir) throws Exception {
    // The root has no id attribute, so the ID comes from the file name "summary.xml" without its
    // extension.
    File xml = Files.writeString(dir.resolve("summary.xml"),
        "<prompt-template type=\"summary\" max-tokens=\"500\" temperature=\"0.3\" model=\"small\">"
      + "<system>You summarise.</system><user><text>In {{lang}}:</text><attachment ref=\"doc\"/></user>"
      + "</prompt-template>").toFile();
    PromptTemplate template = XmlFormat.parse(xml);
    assertEquals("summary", template.getId());
    assertEquals(500, template.getMaxTokens());
    assertEquals(0.3, template.getTemperature());
    assertEquals("small", template.getModel());
    // The XML sets no owner, so this is the value a new template starts with.
    assertEquals("public", template.getOwner());

    // The "doc" parameter is a base64 data URI, so the attachment becomes binary content of type
    // image/png and not text.
    Prompt prompt = template.toPrompt(Map.of("lang", "French", "doc", "data:image/png;base64,AAEC"));
    assertEquals("summary", prompt.getType());
    List<Content> user = prompt.getUser();
    assertEquals("In French:", user.get(0).getText());
    assertEquals("image/png", user.get(1).mediaType());
    assertArrayEquals(new byte[] {0, 1, 2}, ((BinaryContent) user.get(1)).getBytes());
  }

  @Test
  void temperatureOutsideZeroToOneIsRefused(@TempDir Path dir) throws Exception {
    assertThrows(IllegalArgumentException.class, () -> new PromptTemplate().setTemperature(1.5));
    File xml = Files.writeString(dir.resolve("hot.xml"), "<prompt-template temperature=\"2\"/>").toFile();
    // setTemperature throws IllegalArgumentException, and the parser wraps it into a
    // ParseException.
    assertThrows(ParseException.class, () -> XmlFormat.parse(xml));
  }

  @Test
  void fileContentIsBinaryWithTypeFromName(@TempDir Path dir) throws Exception {
    File pdf = Files.write(dir.resolve("a.pdf"), new byte[] {'%', 'P', 'D', 'F'}).toFile();
    FileContent content = new FileContent(pdf);
    assertEquals("application/pdf", content.mediaType());
    assertFalse(content.isText());
    // Binary content gives its text as the base64 of its bytes, here the four bytes written to the
    // file.
    assertEquals(Base64.getEncoder().encodeToString("%PDF".getBytes()), content.getText());
  }

}

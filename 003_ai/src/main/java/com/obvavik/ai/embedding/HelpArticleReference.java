/*
 * Presents one help article file under the help root as an Embeddable document with no URI id, a
 * group id of -1 and the help group name. Calling resolve refreshes the modification time from the
 * file, reads the display title and document type from the article's XML, and then opens the file
 * for reading. Until resolve runs, the title is empty and the type is help.
 */
package com.obvavik.ai.embedding;

import com.obvavik.ai.util.Help;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class HelpArticleReference implements Embeddable {

  private final Path path;
  private String title = "";
  /**
   * Epoch milliseconds; it stays 0 when the one-argument constructor is used, until resolve reads
   * the file's time.
   */
  private long lastModified = 0L;
  private String documentType = "help";

  public HelpArticleReference(Path path) {
    this.path = path;
  }

  public HelpArticleReference(Path path, long lastModified) {
    this.path = path;
    this.lastModified = lastModified;
  }

  @Override
  public boolean isHelp() {
    return true;
  }

  @Override
  public String getPath() {
    return this.path.toString();
  }

  @Override
  public @Nullable Long getUriid() {
    return null;
  }

  @Override
  public Long getGroupid() {
    return -1L;
  }

  @Override
  public String getGroupName() {
    return Embeddings.HELP_GROUP_NAME;
  }

  @Override
  public String getDocumentTitle() {
    return this.title;
  }

  @Override
  public String getDocumentType() {
    return this.documentType;
  }

  @Override
  public Reader resolve() throws EmbeddingException {
    try {
      // The stored path is relative, so it is resolved against the help root; by Path.resolve
      // rules, an absolute stored path would replace the root.
      Path p = Help.getHelpRoot().resolve(this.path);
      // File.lastModified yields 0 for a missing file; the reader opened below then fails with an
      // IOException, which becomes an EmbeddingException.
      this.lastModified = p.toFile().lastModified();

      // Parsing opens its own stream and only logs its failures, so a malformed article still
      // returns a reader, with the default title and type.
      loadTitleAndType(p);

      return Files.newBufferedReader(p);
    } catch (IOException ex) {
      throw new EmbeddingException("Unable to read content of help article", ex);
    }
  }

  @Override
  public String toString() {
    return "help@" + path;
  }

  @Override
  public LocalDateTime getLastModified() {
    // Converts epoch milliseconds as UTC; for example, 0 becomes 1970-01-01T00:00.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.lastModified), ZoneOffset.UTC);
  }

  /**
   * Load the document title and type for the help article.
   *
   * @param path the path to the help article
   */
  private void loadTitleAndType(Path path) {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Turning off DTD support and external entities stops the parser from loading or expanding
    // content from outside the article.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
      XMLEventReader reader = factory.createXMLEventReader(in);
      boolean inDisplayTitle = false;
      StringBuilder text = new StringBuilder();

      while (reader.hasNext()) {
        XMLEvent ev = reader.nextEvent();
        if (ev.isStartElement()) {
          StartElement start = ev.asStartElement();
          String local = start.getName().getLocalPart();
          // Each displaytitle start clears the buffer, so when several appear, the last one read
          // sets the title.
          if ("displaytitle".equals(local)) {
            inDisplayTitle = true;
            text.setLength(0);
          }
          // Any uri element carrying a documenttype attribute overrides the type, and the last
          // such element read wins.
          if ("uri".equals(local)) {
            Attribute attribute = start.getAttributeByName(new QName("documenttype"));
            if (attribute != null)
              this.documentType = attribute.getValue();
          }
        }  else if (ev.isCharacters() && inDisplayTitle) {
          Characters ch = ev.asCharacters();
          if (!ch.isIgnorableWhiteSpace())
            text.append(ch.getData());
        } else if (ev.isEndElement() && inDisplayTitle) {
          String local = ev.asEndElement().getName().getLocalPart();
          if ("displaytitle".equals(local))
            this.title = text.toString();
        }
      }
    } catch (XMLStreamException | IOException ex) {
      LoggerFactory.getLogger(HelpArticleReference.class)
          .error("Unable to extract title and type from help article {}", path, ex);
    }
  }

}

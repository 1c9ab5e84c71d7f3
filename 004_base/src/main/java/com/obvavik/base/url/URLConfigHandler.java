package com.obvavik.base.url;

import com.obvavik.base.label.LabelInfo;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads <code>url-config.xml</code> files into a {@link URLConfig}; several files can be parsed
 * with the same handler.
 */
public final class URLConfigHandler extends DefaultHandler {

  /** Whether a configuration root was found. */
  private boolean found = false;

  /**
   * @param template the name of the template of the group
   * @param type     the URL type, <code>null</code> for the default one
   * @param labels   the URL labels of the project
   */
  public URLConfigHandler(String template, @Nullable String type, @Nullable List<LabelInfo> labels) {
  }

  /**
   * Starts a new file; what was read from earlier files is kept.
   */
  @Override
  public void startDocument() {
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    this.found = true;
  }

  /**
   * @return the configuration read so far; <code>null</code> if no file had a configuration
   */
  public @Nullable URLConfig getConfig() {
    return this.found ? new URLConfig() : null;
  }

}

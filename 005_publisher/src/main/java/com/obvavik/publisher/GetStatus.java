/*
 * Returns the status messages of publish processes to system administrators. It reads optional
 * comma-separated process ids from the "ps-processId" parameter and asks the PublishManager
 * singleton for their message buffers. It then writes every buffer's text inside a single status
 * element.
 */
package com.obvavik.publisher;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.publisher.core.PublishManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the status messages of the publish processes.
 */
public final class GetStatus implements Generator, SingleCheck {

  /**
   * Checks the access to this service.
   */
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String processIDs = req.getParameter("ps-processId");
    // A missing parameter gives null, not an empty list. split does not trim, so "a, b" yields "
    // b" with a leading space.
    List<String> processIds = processIDs == null ? null : Arrays.asList(processIDs.split(","));
    Map<String, StringBuffer> messages = PublishManager.getInstance().peek(processIds);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("status");
    for (StringBuffer value : messages.values()) {
      // Buffers are written in the iteration order of the map returned by peek.
      xml.writeXML(value.toString());
    }
    xml.closeElement();
  }

}

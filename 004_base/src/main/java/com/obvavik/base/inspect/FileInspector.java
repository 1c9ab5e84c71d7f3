package com.obvavik.base.inspect;

import com.obvavik.base.util.FileAttribute;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * This strategy extracts attributes for one kind of file. FileInspection selects an implementation
 * by file extension.
 */
public interface FileInspector {

  /**
   * Returns the attributes of the specified file.
   *
   * @param file The file to be analysed.
   *
   * @return The attributes of the file.
   *
   * @throws IOException If anything went wrong when inspecting the file.
   */
  Map<FileAttribute, String> inspect(File file) throws IOException;

}

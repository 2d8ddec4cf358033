/*
 * Thin wrappers over java.nio and java.io path operations that take either a string or a Path.
 */
package com.jalvelio.common.path;

import com.jalvelio.common.PossibleNullPointerDereferenceException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathService {

  public boolean isAbsolute(String path) {
    return Paths.get(path).isAbsolute();
  }

  public String getFileName(Path path) {
    Path fileName = path.getFileName();

    // A root path such as "/" has no file name, so getFileName returns null and this throws
    // instead.
    if (fileName == null) {
      throw new PossibleNullPointerDereferenceException("fileName");
    }

    return fileName.toString();
  }

  /**
   * Unlike getAbsolutePath, this resolves "." and ".." and may consult the file system, hence
   * IOException.
   */
  public String getCanonicalPath(String path) throws IOException {
    return Paths.get(path).toFile().getCanonicalPath();
  }

  public String getAbsolutePath(Path directoryPath) {
    return directoryPath.toFile().getAbsolutePath();
  }
}

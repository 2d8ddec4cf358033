/*
 * Restores one directory: create makes it, writeMeta applies container metadata, and
 * writeFinalMeta applies ownership, mode and the modification time. Creating entries inside a
 * directory changes its modification time. Setting the time in a separate, later step lets it
 * survive entries written into the directory in between.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.NodeOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

class UnixNodeOutput implements NodeOutput {

  private final OutputHelper outputHelper;
  private final TreePath dir;
  private final Path javaPath;
  private final long lastModified;
  private final ExtraMap extraMap;
  private final boolean restoreExtra;
  private final FileService fileService;
  private final FilesystemOps filesystemOps;

  UnixNodeOutput(
      OutputHelper outputHelper,
      TreePath dir,
      long lastModified,
      ExtraMap extraMap,
      boolean restoreExtra,
      FileService fileService,
      FilesystemOps filesystemOps) {
    this.outputHelper = outputHelper;
    this.dir = dir;
    this.javaPath = dir.toJavaPath();
    this.lastModified = lastModified;
    this.extraMap = extraMap;
    this.restoreExtra = restoreExtra;
    this.fileService = fileService;
    this.filesystemOps = filesystemOps;
  }

  @Override
  public String getPath() {
    return dir.getFullPath(File.separator);
  }

  @Override
  public void create(boolean overwrite) throws IOException {
    Path path = dir.toJavaPath();
    // A path with no parent is skipped without error; that covers the root and also a relative
    // path of a single name.
    try {
      if (path.getParent() != null) { // Do not create root
        fileService.createDirectory(path, new FileAttribute[0]);
      }
    } catch (FileAlreadyExistsException ex) {
      // Same overwrite rule as for directory links: without overwrite the exception is rethrown, a
      // real directory is kept, and anything else is deleted and recreated as a directory.
      if (!overwrite) {
        throw ex;
      }
      if (!fileService.isDirectory(path, new LinkOption[] {LinkOption.NOFOLLOW_LINKS})) {
        fileService.delete(path);
        fileService.createDirectory(path, new FileAttribute[0]);
      }
    }
  }

  @Override
  public void writeMeta() throws IOException {
    outputHelper.applyContainerMeta(javaPath, restoreExtra, extraMap);
  }

  @Override
  public void writeFinalMeta() throws IOException {
    if (restoreExtra) {
      outputHelper.applyOwnershipAndMode(javaPath, extraMap);
    }
    // The filesystem root keeps its own timestamp, and only a path whose text is exactly the
    // separator counts as root here.
    if (!javaPath.toString().equals(File.separator)) {
      filesystemOps.setLastModified(javaPath, lastModified);
    }
  }
}

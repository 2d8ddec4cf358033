/*
 * Restores a directory link entry as a plain directory at the link's tree path, then applies its
 * ownership, mode, container metadata and timestamp.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.LinkOutput;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

class UnixNodeLinkOutput implements LinkOutput {

  private final OutputHelper outputHelper;
  private final TreePath path;
  private final Path javaPath;
  private final long lastModified;
  private final ExtraMap extraMap;
  private final boolean restoreExtra;
  private final FileService fileService;
  private final FilesystemOps filesystemOps;

  UnixNodeLinkOutput(
      OutputHelper outputHelper,
      TreePath path,
      long lastModified,
      ExtraMap extraMap,
      boolean restoreExtra,
      FileService fileService,
      FilesystemOps filesystemOps) {
    this.outputHelper = outputHelper;
    this.path = path;
    this.lastModified = lastModified;
    this.extraMap = extraMap;
    this.restoreExtra = restoreExtra;
    this.fileService = fileService;
    this.filesystemOps = filesystemOps;
    this.javaPath = this.path.toJavaPath();
  }

  @Override
  public TreePath getOutputPath() {
    return path;
  }

  /**
   * If the directory already exists and overwrite is false, the FileAlreadyExistsException is
   * rethrown. With overwrite, an existing real directory is kept as is. Anything else at that path
   * is deleted and replaced by an empty directory, and that includes a symlink, because links are
   * not followed.
   */
  @Override
  public void create(boolean overwrite) throws IOException {
    try {
      fileService.createDirectory(javaPath, new FileAttribute[0]);
    } catch (FileAlreadyExistsException ex) {
      if (!overwrite) {
        throw ex;
      }
      if (!fileService.isDirectory(javaPath, new LinkOption[] {LinkOption.NOFOLLOW_LINKS})) {
        fileService.delete(javaPath);
        fileService.createDirectory(javaPath, new FileAttribute[0]);
      }
    }
  }

  @Override
  public void writeMeta() throws IOException {
    // Ownership and mode are applied only when extra data is to be restored, while container
    // metadata is always called with the flag passed through.
    if (restoreExtra) {
      outputHelper.applyOwnershipAndMode(javaPath, extraMap);
    }
    outputHelper.applyContainerMeta(javaPath, restoreExtra, extraMap);
    // The timestamp is set after the other metadata steps of this method.
    filesystemOps.setLastModified(javaPath, lastModified);
  }
}

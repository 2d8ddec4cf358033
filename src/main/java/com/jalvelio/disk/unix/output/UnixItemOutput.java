/*
 * Builds the writer that restores one backed-up item onto the Unix disk. It picks the writer from
 * the marker keys in the item's extra map: a symlink, device or FIFO writer, and otherwise a plain
 * file writer or a hard link. For a file with hard-link data, it asks the shared HardlinkManager
 * whether a path to link to is already known. If one is, it links to that path; if not, the file
 * is written and handed the target's commit as a callback. Deleting removes the item's interim
 * tree path.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.unix.UnixHardLink;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnixItemOutput implements ItemOutput {

  private static final Logger log = LoggerFactory.getLogger(UnixItemOutput.class);

  private final OutputHelper outputHelper;
  private final ItemOutputPath path;
  private final long lastModified;
  private final ExtraMap extraMap;
  private final boolean restoreExtra;
  private final FileService fileService;
  private final FilesystemOps filesystemOps;
  private final HardlinkManager hardlinkManager;

  UnixItemOutput(
      OutputHelper outputHelper,
      ItemOutputPath path,
      long lastModified,
      ExtraMap extraMap,
      boolean restoreExtra,
      FileService fileService,
      FilesystemOps filesystemOps,
      HardlinkManager hardlinkManager) {
    this.outputHelper = outputHelper;
    this.path = path;
    this.lastModified = lastModified;
    this.extraMap = extraMap;
    this.restoreExtra = restoreExtra;
    this.fileService = fileService;
    this.filesystemOps = filesystemOps;
    this.hardlinkManager = hardlinkManager;
  }

  @Override
  public ItemWriter createWriter(boolean overwrite) throws IOException {
    if (isSymlink()) {
      return new SymlinkWriter(
          outputHelper,
          path,
          lastModified,
          extraMap,
          restoreExtra,
          overwrite,
          fileService,
          filesystemOps);
    } else if (isDevice()) {
      return new DeviceWriter(
          outputHelper,
          path,
          lastModified,
          extraMap,
          restoreExtra,
          overwrite,
          fileService,
          filesystemOps);
    } else if (isFifo()) {
      return new FifoWriter(
          outputHelper,
          path,
          lastModified,
          extraMap,
          restoreExtra,
          overwrite,
          fileService,
          filesystemOps);
    } else {
      return getFileWriter(overwrite);
    }
  }

  private ItemWriter getFileWriter(boolean overwrite) throws IOException {
    // Files are written at the interim tree path, the same path that delete removes.
    Path javaPath = path.getInterimTreePath().toJavaPath();

    // Stays null when the item has no hard-link data, so FileWriter then gets no callback.
    Runnable commitCallback = null;
    ExtraData hardLinkData = extraMap.get("UNIX_HARDLINK_INFO");
    if (hardLinkData != null) {
      UnixHardLink hardLink = UnixHardLink.decode(hardLinkData.getData());
      // The same manager is passed to every item of one mount output, which lets items of that
      // output see each other's hard-link targets.
      HardlinkManager.HardlinkTarget target = hardlinkManager.identifyTarget(hardLink, javaPath);

      if (target.getTargetPath().isPresent()) {
        log.debug("Restored {} as hardlink to {}", javaPath, target.getTargetPath().get());
        // A hard link takes the place of writing content, and neither lastModified nor the extra
        // map is passed to this writer.
        return new HardlinkWriter(path, javaPath, target.getTargetPath().get(), overwrite, fileService);
      }

      // No target to link to yet; the file writer commits this file as the target.
      commitCallback = target::commit;
    }

    return new FileWriter(
        outputHelper,
        path,
        javaPath,
        lastModified,
        extraMap,
        restoreExtra,
        overwrite,
        commitCallback,
        fileService,
        filesystemOps);
  }

  private boolean isSymlink() {
    return extraMap.containsKey("UNIX_SYMLINK_INFO");
  }

  private boolean isDevice() {
    return extraMap.containsKey("UNIX_DEVICE_INFO");
  }

  private boolean isFifo() {
    return extraMap.containsKey("UNIX_FIFO_INFO");
  }

  @Override
  public ItemOutputPath getOutputPath() {
    return path;
  }

  @Override
  public void delete() throws IOException {
    fileService.delete(path.getInterimTreePath().toJavaPath());
  }

  @Override
  public void writeMeta() {}
}

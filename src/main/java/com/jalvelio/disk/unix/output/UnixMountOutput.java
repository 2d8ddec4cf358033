/*
 * Serves as the Unix restore target for one mount. It maps tree paths onto local filesystem paths
 * and hands out item, directory and directory-link outputs. All of these share the single
 * HardlinkManager and OutputHelper built in the constructor. Items must use the STANDARD data
 * format, and legacy item links are refused outright.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.unix.Stat;
import com.jalvelio.scan.DefaultItemOutputPath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.List;
import java.util.Optional;

class UnixMountOutput implements MountOutput {

  private final FileService fileService;
  private final FilesystemOps filesystemOps;
  private final HardlinkManager hardlinkManager;
  private final OutputHelper outputHelper;

  UnixMountOutput(
      FileService fileService,
      FilesystemOps filesystemOps,
      Stat.Provider statProvider,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters) {
    this.fileService = fileService;
    this.filesystemOps = filesystemOps;
    // One manager per instance, so hard-link targets are matched only among items created by this
    // mount output.
    this.hardlinkManager = new HardlinkManager(statProvider);
    this.outputHelper = new OutputHelper(filesystemOps, containerMetaWriters, itemMetaWriters);
  }

  @Override
  public void createRoot(TreePath indexPath) throws IOException {
    // An empty index path means no root directory is created at all.
    if (!indexPath.isEmpty()) {
      Path rootPath = getNodeOutputPath(indexPath);
      // Directories are created only when the path is not already a directory, so an existing root
      // is reused.
      if (!fileService.isDirectory(rootPath, new LinkOption[0])) {
        fileService.createDirectories(rootPath, new FileAttribute[0]);
      }
    }
  }

  @Override
  public Path getNodeOutputPath(TreePath path) {
    // The result is the tree path's display form joined with the platform separator.
    return Paths.get(path.getDisplayPath(File.separator));
  }

  @Override
  public ItemOutputPath getItemOutputPath(TreePath path) {
    return new DefaultItemOutputPath(path);
  }

  @Override
  public ItemOutput createItem(
      ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extraMap, boolean restoreExtra) {

    // Any other format fails with IllegalArgumentException before an output is built.
    Preconditions.checkArgument("STANDARD".equals(dataFormat), "Unsupported data format %s", dataFormat);

    return new UnixItemOutput(
        outputHelper,
        path,
        lastModified,
        extraMap,
        restoreExtra,
        fileService,
        filesystemOps,
        hardlinkManager);
  }

  @Override
  public Optional<NodeOutput> createNode(
      TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {

    // The directory is created at the alternate path, and the original path is not used.
    return Optional.of(
        new UnixNodeOutput(
            outputHelper, alternatePath, lastModified, extraMap, restoreExtra, fileService, filesystemOps));
  }

  @Override
  public Optional<LinkOutput> createNodeLink(
      TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {

    return Optional.of(
        new UnixNodeLinkOutput(
            outputHelper, path, lastModified, extraMap, restoreExtra, fileService, filesystemOps));
  }

  @Override
  public Optional<LinkOutput> createItemLink(
      TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {

    // Always throws, so callers must not send item links to this output.
    throw new UnsupportedOperationException(
        "Not implemented on *nix systems. Links of type ITEM are legacy entries for "
            + "backwards compatibility that were removed before *nix support was added to ESE.");
  }
}

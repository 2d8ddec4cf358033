/*
 * Holds the shared services and metadata writer lists, and creates a new UnixMountOutput from them
 * on each request.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.unix.Stat;
import com.jalvelio.scan.MountOutput;

import java.util.List;

public class UnixMountOutputFactory implements MountOutputFactory {

  private final FileService fileService;
  private final FilesystemOps filesystemOps;
  private final Stat.Provider statProvider;
  private final List<UnixContainerMetaWriter> containerMetaWriters;
  private final List<UnixItemMetaWriter> itemMetaWriters;

  public UnixMountOutputFactory(
      FileService fileService,
      FilesystemOps filesystemOps,
      Stat.Provider statProvider,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters) {
    this.fileService = fileService;
    this.filesystemOps = filesystemOps;
    this.statProvider = statProvider;
    this.containerMetaWriters = containerMetaWriters;
    this.itemMetaWriters = itemMetaWriters;
  }

  @Override
  public MountOutput createMountOutput(TreePath path) {
    // The tree path is ignored. Each call makes a fresh output with its own HardlinkManager, so
    // hard-link matching does not carry over between mount outputs.
    return new UnixMountOutput(
        fileService, filesystemOps, statProvider, containerMetaWriters, itemMetaWriters);
  }
}

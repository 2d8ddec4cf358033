/*
 * Specialises the Unix storage system for Linux. The base class receives the path factory, mount
 * point finder, mount factories and fake volume roots. This class keeps the file service, stat
 * provider and container meta readers so it can build a UnixTreeEntrySystem for each volume, and
 * it flushes a volume through NativeFileSystemUtil.syncFs.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.jalvelio.disk.unix.UnixPathConverter;
import com.jalvelio.disk.unix.UnixStorageSystem;
import com.jalvelio.disk.unix.UnixTreeEntrySystem;
import com.jalvelio.scan.Volume;
import com.talrotro.linux.system.NativeFileSystemUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxStorageSystem extends UnixStorageSystem {

  private static final Logger log = LoggerFactory.getLogger(LinuxStorageSystem.class);

  /**
   * Passed unchanged to each tree entry system this class creates.
   */
  private final List<UnixContainerMetaReader> containerMetaReaders;
  private final StringResource strRes;
  private final FileService fileService;
  private final StatProvider statProvider;

  LinuxStorageSystem(
      TreePathFactory treePathFactory,
      FileService fileService,
      StatProvider statProvider,
      UnixMountPointFinder mountPointFinder,
      boolean securityInfoAccessible,
      MountInputFactory mountInputFactory,
      MountOutputFactory mountOutputFactory,
      Collection<TreePath> fakeVolumeRoots,
      List<UnixContainerMetaReader> containerMetaReaders,
      StringResource strRes
  ) {
    super(
        treePathFactory,
        mountPointFinder,
        securityInfoAccessible,
        mountInputFactory,
        mountOutputFactory,
        fakeVolumeRoots
    );

    this.containerMetaReaders = containerMetaReaders;
    this.strRes = strRes;
    this.fileService = fileService;
    this.statProvider = statProvider;
  }

  public TreeEntrySystem getVolumeEntrySystem(
      Volume volume,
      TreePath mountPoint,
      Function<TreePath, TreePath> redirectionFunction
  ) {
    // Each call creates a new entry system with the base class's current mount points and a path
    // converter backed by statProvider.
    return new UnixTreeEntrySystem(
        getMountPoints(),
        strRes,
        fileService,
        redirectionFunction,
        new UnixPathConverter(strRes, statProvider),
        containerMetaReaders
    );
  }

  public void flushVolume(Path path) {
    try {
      // The IOException is caught and logged as a warning, so a failed sync never reaches the
      // caller.
      NativeFileSystemUtil.syncFs(path.toString());
    } catch (IOException ex) {
      log.warn(strRes.format("syncfs.failed.on.0", path.toString()), ex);
    }
  }
}

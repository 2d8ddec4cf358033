/*
 * Storage system for macOS that reuses the Unix storage system and supplies the macOS StatProvider
 * and container meta readers. The constructor passes mount finding, mount factories and fake
 * volume roots to UnixStorageSystem and keeps the stat provider, readers, string resources and
 * file service. It uses the kept parts only when it builds an entry system for a volume.
 */
package com.jalvelio.disk.osx;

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

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class OsxStorageSystem extends UnixStorageSystem {

  private final List<UnixContainerMetaReader> containerMetaReaders;
  private final StringResource strRes;
  private final FileService fileService;
  private final StatProvider statProvider;

  OsxStorageSystem(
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
    this.statProvider = statProvider;
    this.containerMetaReaders = containerMetaReaders;
    this.strRes = strRes;
    this.fileService = fileService;
  }

  @Override
  public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint, Function<TreePath,TreePath> redirectionFunction) {
    // Ignores volume and mountPoint and builds a new UnixTreeEntrySystem over the inherited mount
    // point set on each call, with a fresh UnixPathConverter that shares this system's
    // StatProvider.
    return new UnixTreeEntrySystem(
        getMountPoints(),
        strRes,
        fileService,
        redirectionFunction,
        new UnixPathConverter(strRes, statProvider),
        containerMetaReaders
    );
  }

  /**
   * Returns without acting on the path.
   */
  @Override
  public void flushVolume(Path path) {

  }

}

/*
 * Plugs AIX specifics into the shared Unix storage system. The superclass gets the mount finder,
 * mount factories and fake volume roots, while this class keeps the stat provider, file service,
 * container readers and string resource to build a UnixTreeEntrySystem whenever a volume's entries
 * are asked for. Flushing calls sync(2) from the C library through JNA.
 */
package com.talrotro.disk.aix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.unix.Stat;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.jalvelio.disk.unix.UnixPathConverter;
import com.jalvelio.disk.unix.UnixStorageSystem;
import com.jalvelio.disk.unix.UnixTreeEntrySystem;
import com.jalvelio.scan.Volume;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AIX storage system: the Unix behaviour with a StatProvider over the NIO unix attribute view.
 */
public class AixStorageSystem extends UnixStorageSystem {

  private static final Logger LOGGER = LoggerFactory.getLogger(AixStorageSystem.class);

  private final List<UnixContainerMetaReader> containerMetaReaders;
  private final StringResource strRes;
  private final FileService fileService;
  private final Stat.Provider statProvider;

  AixStorageSystem(
      TreePathFactory treePathFactory,
      FileService fileService,
      Stat.Provider statProvider,
      UnixMountPointFinder mountPointFinder,
      boolean securityInfoAccessible,
      MountInputFactory mountInputFactory,
      MountOutputFactory mountOutputFactory,
      Collection<TreePath> fakeVolumeRoots,
      List<UnixContainerMetaReader> containerMetaReaders,
      StringResource strRes
  ) {
    // The file service, stat provider, container readers and string resource are not passed up;
    // they are used only here, to build entry systems and to log flush failures.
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
  public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint, Function<TreePath, TreePath> redirectionFunction) {
    // A new entry system is built on each call from the mount points the superclass reports at
    // that moment, and the constructor's stat provider backs its path converter.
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
   * AIX has no per-filesystem sync, so all file systems are flushed with sync(2). A failure to load
   * the C library is only logged, so the operation that asked for the flush goes on.
   */
  @Override
  public void flushVolume(Path path) {
    try {
      // CLib, and with it the C library, is loaded the first time this line runs, so a load
      // failure shows up here as UnsatisfiedLinkError and not when the storage system is built.
      CLib.INSTANCE.sync();
    } catch (UnsatisfiedLinkError ex) {
      LOGGER.warn(strRes.format("syncfs.failed.on.0", path.toString()), ex);
    }
  }

  private interface CLib extends Library {
    CLib INSTANCE = Native.load(Platform.C_LIBRARY_NAME, CLib.class);

    void sync();
  }
}

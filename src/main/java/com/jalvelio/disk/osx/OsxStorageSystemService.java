/*
 * Builds macOS storage systems from reader and writer lists injected at construction. The
 * constructor creates one TreePathFactory and one OsxMountPointFinder, and every storage system
 * this service returns shares both. Each getStorageSystem call builds fresh mount input and output
 * factories and a new StatProvider, and it passes that provider to both the output factory and the
 * storage system. Both getStorageSystem overloads are synchronized on this service.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.DiskMountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReaderFactory;
import com.jalvelio.disk.unix.UnixMountInputFactory;
import com.jalvelio.disk.unix.output.FilesystemOps;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.jalvelio.disk.unix.output.UnixMountOutputFactory;
import com.jalvelio.settings.SettingStore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OsxStorageSystemService implements StorageSystemService {

  private final List<UnixContainerMetaReader> containerMetaReaders;
  private final List<UnixItemMetaReader> itemMetaReaders;
  private final List<UnixItemMetaReaderFactory> itemMetaReaderFactories;
  private final List<UnixContainerMetaWriter> containerMetaWriters;
  private final List<UnixItemMetaWriter> itemMetaWriters;
  private final StringResource strRes;
  /**
   * Shared FileService instance, passed to each output factory and storage system.
   */
  private final FileService fileService = FileService.INSTANCE;
  private final TreePathFactory treePathFactory;
  private final DecoupledIOSettings decoupledIOSettings;
  private final OsxMountPointFinder mountPointFinder;

  OsxStorageSystemService(
      DecoupledIOSettings decoupledIOSettings,
      List<UnixContainerMetaReader> containerMetaReaders,
      List<UnixItemMetaReader> itemMetaReaders,
      List<UnixItemMetaReaderFactory> itemMetaReaderFactories,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters,
      StringResource strRes
  ) {
    this.containerMetaReaders = containerMetaReaders;
    this.itemMetaReaders = itemMetaReaders;
    this.itemMetaReaderFactories = itemMetaReaderFactories;
    this.containerMetaWriters = containerMetaWriters;
    this.itemMetaWriters = itemMetaWriters;
    this.strRes = strRes;
    this.decoupledIOSettings = decoupledIOSettings;
    // One factory for the service's lifetime; getTreePathFactory returns this same instance, and
    // the mount point finder uses it too.
    treePathFactory = new TreePathFactory(false);
    mountPointFinder = new OsxMountPointFinder(treePathFactory);
  }

  @Override
  public String getName() {
    return "osx";
  }

  @Override
  public TreePathFactory getTreePathFactory() {
    return treePathFactory;
  }

  @Override
  public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
    // Passes null as the fake volume roots; the lock on this service is reentrant, so calling the
    // synchronized overload does not block.
    return getStorageSystem(settingStore, null);
  }

  @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
  @Override
  public synchronized StorageSystem getStorageSystem(
      SettingStore settingStore,
      Collection<TreePath> fakeVolumeRoots
  ) {
    // Each call gets a new reader list, so reader instances created by factories are not shared
    // between storage systems.
    DiskMountInputFactory mountInputFactory = new UnixMountInputFactory(getItemMetaReaders(), strRes);
    mountInputFactory.setDecoupledIOSettings(decoupledIOSettings);
    // A single StatProvider serves both the output factory and the storage system built below.
    StatProvider statProvider = new StatProvider();
    MountOutputFactory mountOutputFactory =
        new UnixMountOutputFactory(
            fileService,
            FilesystemOps.getDefaultFilesystemOps(strRes),
            statProvider,
            containerMetaWriters,
            itemMetaWriters
        );
    return new OsxStorageSystem(
        treePathFactory,
        fileService,
        statProvider,
        mountPointFinder,
        true,
        mountInputFactory,
        mountOutputFactory,
        fakeVolumeRoots,
        containerMetaReaders,
        strRes
    );

  }

  private List<UnixItemMetaReader> getItemMetaReaders() {
    // Copies the fixed readers so that appending does not change the injected list; with 2 readers
    // and 1 factory the result holds 3, and the last is a new instance.
    List<UnixItemMetaReader> readers = new ArrayList<>(this.itemMetaReaders);
    for (UnixItemMetaReaderFactory factory : this.itemMetaReaderFactories) {
      readers.add(factory.create());
    }
    return readers;
  }

}

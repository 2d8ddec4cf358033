/*
 * Turns the injected reader and writer bean lists into AIX storage systems. Each getStorageSystem
 * call builds fresh mount input and output factories and a fresh stat provider. It hands them,
 * with the shared tree path factory and mount point finder, to a new AixStorageSystem. Both
 * overloads hold this service's lock, so concurrent callers build their systems one at a time.
 */
package com.talrotro.disk.aix;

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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds AixStorageSystem instances. The tree path factory and mount point finder are created once
 * and shared by every storage system this service returns; AIX file names are case sensitive.
 */
public class AixStorageSystemService implements StorageSystemService {

  private final List<UnixContainerMetaReader> containerMetaReaders;
  private final List<UnixItemMetaReader> itemMetaReaders;
  private final List<UnixItemMetaReaderFactory> itemMetaReaderFactories;
  private final List<UnixContainerMetaWriter> containerMetaWriters;
  private final List<UnixItemMetaWriter> itemMetaWriters;
  private final StringResource strRes;
  private final FileService fileService = FileService.INSTANCE;
  private final TreePathFactory treePathFactory;
  private final DecoupledIOSettings decoupledIOSettings;
  private final AixMountPointFinder mountPointFinder;

  AixStorageSystemService(
      DecoupledIOSettings decoupledIOSettings,
      List<UnixContainerMetaReader> containerMetaReaders,
      List<UnixItemMetaReader> itemMetaReaders,
      List<UnixItemMetaReaderFactory> itemMetaReaderFactories,
      List<UnixContainerMetaWriter> containerMetaWriters,
      List<UnixItemMetaWriter> itemMetaWriters,
      StringResource strRes
  ) {
    this.decoupledIOSettings = decoupledIOSettings;
    this.containerMetaReaders = containerMetaReaders;
    this.itemMetaReaders = itemMetaReaders;
    this.itemMetaReaderFactories = itemMetaReaderFactories;
    this.containerMetaWriters = containerMetaWriters;
    this.itemMetaWriters = itemMetaWriters;
    this.strRes = strRes;
    this.treePathFactory = new TreePathFactory(true);
    // treePathFactory must be assigned before this line because the finder is built from it;
    // fileService is already set, since field initializers run before the constructor body.
    this.mountPointFinder = new AixMountPointFinder(fileService, treePathFactory, strRes);
  }

  @Override
  public String getName() {
    return "aix";
  }

  @Override
  public TreePathFactory getTreePathFactory() {
    return treePathFactory;
  }

  @Override
  public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
    // Passes null as the fake volume roots. The call re-enters the synchronized overload on the
    // same lock, which Java allows for the thread that already holds it.
    return getStorageSystem(settingStore, null);
  }

  /**
   * Each call builds new input and output factories, so readers made by the reader factories
   * reflect the state at the time of the call.
   */
  @Override
  public synchronized StorageSystem getStorageSystem(
      SettingStore settingStore,
      Collection<TreePath> fakeVolumeRoots
  ) {
    // The reader list is built anew here, so each storage system gets readers freshly made by the
    // factories. The decoupled I/O settings are applied before the factory is handed on.
    DiskMountInputFactory mountInputFactory = new UnixMountInputFactory(getItemMetaReaders(), strRes);
    mountInputFactory.setDecoupledIOSettings(decoupledIOSettings);
    // There is one stat provider per storage system, shared by the output factory and the
    // AixStorageSystem, which passes it on to its path converters.
    AixStatProvider statProvider = new AixStatProvider();
    MountOutputFactory mountOutputFactory =
        new UnixMountOutputFactory(
            fileService,
            FilesystemOps.getDefaultFilesystemOps(strRes),
            statProvider,
            containerMetaWriters,
            itemMetaWriters
        );
    // The literal true is the superclass's securityInfoAccessible flag; fakeVolumeRoots is null
    // when this is reached through the one-argument overload.
    return new AixStorageSystem(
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
    // The injected list is copied, so the factory-made readers never change the shared bean list.
    List<UnixItemMetaReader> readers = new ArrayList<>(this.itemMetaReaders);
    // Factory-made readers come after the injected ones, one per factory in list order: two
    // injected readers and one factory give a list of three, with the new reader last.
    for (UnixItemMetaReaderFactory factory : this.itemMetaReaderFactories) {
      readers.add(factory.create());
    }
    return readers;
  }
}

/*
 * Holds what is needed to read one snapshot backup from local files: its paths, key, global-area
 * settings, layout and mount info, and payload container paths. It builds three readers for a
 * mount: a container mapper that reads the mount's index in sequence, a container index over the
 * mount input, and a container that reads referenced payloads from the container paths. The mapper
 * and the container each create their own SecurityService and close it after their own close, so
 * the caller must close them. The index creates no security service.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.LocalBackupMountInput;
import com.jalvelio.backup.LocalBackupMountInputFactory;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.MountInfo;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.indexio.SkipExtraMapReader;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.SeeekableByteChannelTrackerFactory;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

class SnapshotBackup {

  private final SecurityServiceProvider securityServiceProvider;
  private final FileService fileService;
  private final Path backupPath;
  private final SecureKey backupKey;
  private final Path globalPath;
  private final GlobalThreshold globalThreshold;
  private final LayoutInfo layoutInfo;
  private final MountInfo mountInfo;
  private final ImmutableList<Path> payloadContainerPaths;
  private final LocalBackupMountInputFactory mountInputFactory;
  private final StringResource stringResource;

  SnapshotBackup(SecurityServiceProvider securityServiceProvider, FileService fileService, Path backupPath, SecureKey backupKey, Path globalPath, GlobalThreshold globalThreshold,
      LayoutInfo layoutInfo, MountInfo mountInfo, ImmutableList<Path> payloadContainerPaths, LocalBackupMountInputFactory mountInputFactory, StringResource stringResource) {
    this.securityServiceProvider = securityServiceProvider;
    this.fileService = fileService;
    this.backupPath = backupPath;
    this.backupKey = backupKey;
    this.globalPath = globalPath;
    this.globalThreshold = globalThreshold;
    this.layoutInfo = layoutInfo;
    this.mountInfo = mountInfo;
    this.payloadContainerPaths = payloadContainerPaths;
    this.mountInputFactory = mountInputFactory;
    this.stringResource = stringResource;
  }

  Path getBackupPath() {
    return this.backupPath;
  }

  Path getGlobalPath() {
    return this.globalPath;
  }

  GlobalThreshold getGlobalThreshold() {
    return this.globalThreshold;
  }

  LayoutInfo getLayoutInfo() {
    return this.layoutInfo;
  }

  Optional<UUID> getMountIdForPath(TreePath path) {
    return this.mountInfo.getMountIdForPath(path);
  }

  /**
   * Builds the index read path as a chain: the index channel, a DataPackInputChannel given the
   * index magic, the backup key and a new security service, then a sequential input with the
   * default extra-data filter, and a reader that skips extra maps.
   */
  SnapshotRestorePayload.Mapper getContainerMapper(UUID mountId) throws IOException {
    LocalBackupMountInput mountInput = this.mountInputFactory.create(this.backupPath, mountId);
    SeekableByteChannel byteChannel = mountInput.openIndexChannel();
    SecurityService securityService = this.securityServiceProvider.create();
    DataPackInputChannel payloadChannel = new DataPackInputChannel(IndexHeader.MAGIC, byteChannel, this.backupKey, securityService);
    SequentialIndexDataInput input = new SequentialIndexDataInput(ExtraDataKeyFilter.DEFAULT, payloadChannel, this.stringResource);
    IndexSequentialReader reader = new IndexSequentialReader(input, new SkipExtraMapReader(), null);
    // Anonymous subclass so that closing the mapper also closes its security service; the finally
    // runs even if the superclass close throws.
    return new SnapshotRestoreContainerMapper(reader) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          securityService.close();
        }
      }
    };
  }

  /**
   * No security service is created for the index, so closing it has nothing extra to release.
   */
  SnapshotRestorePayload.Index getContainerIndex(UUID mountId) {
    LocalBackupMountInput mountInput = this.mountInputFactory.create(this.backupPath, mountId);
    return new SnapshotRestoreContainerIndex(mountInput, mountId);
  }

  SnapshotRestorePayload.Container getContainer(SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory) {
    SecurityService securityService = this.securityServiceProvider.create();
    // The tracker factory passed in is handed to the payload supplier along with the container
    // paths and the backup key.
    final SnapshotReferencedPayloadReaderSupplierFactory payloadSupplier = new SnapshotReferencedPayloadReaderSupplierFactory(this.fileService, this.backupKey, this.payloadContainerPaths, seeekableByteChannelTrackerFactory);
    // Same close pattern as the mapper: the security service lives until the container is closed.
    return new SnapshotRestoreContainer(payloadSupplier.create(securityService)) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          securityService.close();
        }
      }
    };
  }
}

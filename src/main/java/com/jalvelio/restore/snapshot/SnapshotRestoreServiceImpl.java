/*
 * Turns backup info into SnapshotBackup objects and checks that a list of them can form one chain.
 * load() collects paths, keys, layout and mount details from the backup info. chain() requires
 * every backup in the list to share the first backup's global path and threshold before building
 * the SnapshotBackupChain.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.LocalBackupMountInputFactory;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.MountInfo;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SnapshotRestoreServiceImpl implements SnapshotRestoreService {

  private final FileService fileService;
  private final SecurityServiceProvider securityServiceProvider;
  private final GlobalContainerFunctions globalContainerFunctions;
  private final LocalBackupMountInputFactory localBackupMountInputFactory;
  private final StringResource stringResource;

  @Autowired
  SnapshotRestoreServiceImpl(
      FileService fileService,
      SecurityServiceProvider securityServiceProvider,
      GlobalContainerFunctions globalContainerFunctions,
      LocalBackupMountInputFactory localBackupMountInputFactory,
      StringResource stringResource
  ) {
    this.fileService = fileService;
    this.securityServiceProvider = securityServiceProvider;
    this.globalContainerFunctions = globalContainerFunctions;
    this.localBackupMountInputFactory = localBackupMountInputFactory;
    this.stringResource = stringResource;
  }

  @Override
  public SnapshotBackup load(BackupInfo backupInfo) {
    Path backupPath = Paths.get(backupInfo.getDescriptor().getPath());
    // The global container path is derived from the backup's own path.
    Path globalPath = globalContainerFunctions.computeGlobalPathRelativeToBackupPath(backupPath);
    // Backups without metadata get GlobalThreshold.DISABLED.
    GlobalThreshold globalThreshold = backupInfo.getMetadata().map(BackupMetadata::getGlobalThreshold).orElse(GlobalThreshold.DISABLED);

    LayoutInfo layoutInfo = backupInfo.getLayoutInfo();
    ImmutableList<Path> payloadContainerPaths = backupInfo.getPayloadContainerPaths();
    MountInfo mountInfo = backupInfo.getMountInfo();

    return new SnapshotBackup(
        securityServiceProvider,
        fileService,
        backupPath,
        backupInfo.getBackupKey(),
        globalPath,
        globalThreshold,
        layoutInfo,
        mountInfo,
        payloadContainerPaths,
        localBackupMountInputFactory,
        stringResource
    );
  }

  @Override
  public SnapshotBackupChain chain(List<SnapshotBackup> list) {
    // An empty list fails here with IllegalArgumentException.
    Preconditions.checkArgument(!list.isEmpty(), "empty backup list");
    // The first element is the reference: every backup's global path and threshold are compared
    // against the target's values.
    SnapshotBackup target = list.get(0);
    Path globalPath = target.getGlobalPath();
    GlobalThreshold globalThreshold = target.getGlobalThreshold();

    // The target is compared with itself too, which always passes. Any base backup with a
    // different global path or threshold throws IllegalStateException, and no chain is built.
    for (SnapshotBackup backup : list) {
      Preconditions.checkState(
          globalPath.equals(backup.getGlobalPath()),
          "global path mismatch"
      );
      Preconditions.checkState(
          globalThreshold.equals(backup.getGlobalThreshold()),
          "global threshold mismatch"
      );
    }

    // The chain keeps the list in the order it was given, target first.
    return new SnapshotBackupChain(globalContainerFunctions, globalPath, globalThreshold, list);
  }
}

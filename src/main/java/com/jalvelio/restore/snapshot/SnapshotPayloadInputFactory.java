/*
 * Loads the target backup and all of its base backups, then asks the restore service to join them
 * into a checked chain wrapped in a SnapshotPayloadInput.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.file.FileService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotPayloadInputFactory {

  private final FileService fileService;
  private final SnapshotRestoreService snapshotRestoreService;

  @Autowired
  SnapshotPayloadInputFactory(
      FileService fileService,
      SnapshotRestoreService snapshotRestoreService
  ) {
    this.fileService = fileService;
    this.snapshotRestoreService = snapshotRestoreService;
  }

  public SnapshotPayloadInput create(BackupInfo backupInfo)
      throws IOException {
    List<SnapshotBackup> list = Lists.newArrayList();
    // The loop follows getBaseBackup until none is left, so the list runs from the target to the
    // oldest base. A null backupInfo gives an empty list, which chain() rejects with
    // IllegalArgumentException.
    for (; backupInfo != null; backupInfo = backupInfo.getBaseBackup().orElse(null)) {
      SnapshotBackup backup = snapshotRestoreService.load(backupInfo);
      list.add(backup);
    }
    SnapshotBackupChain chain = snapshotRestoreService.chain(list);
    return new SnapshotPayloadInput(
        fileService,
        chain
    );
  }
}

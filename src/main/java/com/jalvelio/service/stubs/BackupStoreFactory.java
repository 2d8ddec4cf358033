/*
 * Adapts the generic entity store to backups, with `BackupInfo` entities and
 * `BackupServerEntityInfo` server records. Local records come from `LocalBackupManager`, and the
 * location path comes from `BackupHistoryLocation`.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.service.locations.BackupHistoryLocation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupStoreFactory extends EntityStoreFactory<BackupInfo, BackupServerEntityInfo> {
  @Autowired
  BackupStoreFactory(
      LocalBackupManager localBackupManager,
      BackupHistoryLocation backupHistoryLocation) {
    super(localBackupManager, backupHistoryLocation);
  }
}

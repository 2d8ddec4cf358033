/*
 * Maps the MostRecentBackupServer setting to the resolver that decides which server is asked for
 * backups, either the mirror resolver or the storage resolver. Both are injected singletons, so
 * each value always yields the same instance.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.service.stubs.BackupInput.BackupServerResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MostRecentBackupServerResolver {
  private final MirrorServerResolver mirrorServerResolver;
  private final StorageServerResolver storageServerResolver;

  @Autowired
  MostRecentBackupServerResolver(MirrorServerResolver mirrorServerResolver, StorageServerResolver storageServerResolver) {
    this.mirrorServerResolver = mirrorServerResolver;
    this.storageServerResolver = storageServerResolver;
  }

  public BackupServerResolver resolve(MostRecentBackupServer mostRecentBackupServer) {
    switch (mostRecentBackupServer) {
      case MIRROR_SERVER:
        return mirrorServerResolver;
      case STORAGE_SERVER:
        return storageServerResolver;
      default:
        // A constant with no case here throws IllegalStateException naming it, and a null argument
        // fails at the switch with NullPointerException.
        throw new IllegalStateException("unknown backup server: " + mostRecentBackupServer);
    }
  }
}

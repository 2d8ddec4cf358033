/*
 * Fills both resolver roles with the storage server it is given: each method returns its argument
 * unchanged, since a StorageServer is usable as both a BackupServer and an ArchiveServer.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.service.stubs.ArchiveInput.ArchiveServerResolver;
import com.jalvelio.service.stubs.BackupInput.BackupServerResolver;

import org.springframework.stereotype.Component;

/**
 * Reads the most recent backup and archive from the account's own storage server.
 */
@Component
class StorageServerResolver implements BackupServerResolver, ArchiveServerResolver {

  @Override
  public BackupServer resolveBackupServer(StorageServer storageServer) {
    return storageServer;
  }

  @Override
  public ArchiveServer resolveArchiveServer(StorageServer storageServer) {
    return storageServer;
  }
}

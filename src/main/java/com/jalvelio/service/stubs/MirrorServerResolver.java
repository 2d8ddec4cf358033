/*
 * Resolves a storage server to its first mirror server for both the backup and the archive path,
 * and fails with a localized error when the storage server has no mirrors.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.MirrorServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.stubs.ArchiveInput.ArchiveServerResolver;
import com.jalvelio.service.stubs.BackupInput.BackupServerResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MirrorServerResolver implements BackupServerResolver, ArchiveServerResolver {
  private final StringResource strRes;

  @Autowired
  MirrorServerResolver(StringResource strRes) {
    this.strRes = strRes;
  }

  private MirrorServer resolve(StorageServer storageServer) {
    // Takes the first mirror that the collection yields; an empty collection throws
    // MirrorServerRequiredException instead of returning null.
    return storageServer.getMirrorServers().stream().findFirst().orElseThrow(MirrorServerRequiredException::new);
  }

  @Override
  public BackupServer resolveBackupServer(StorageServer storageServer) {
    return resolve(storageServer);
  }

  @Override
  public ArchiveServer resolveArchiveServer(StorageServer storageServer) {
    return resolve(storageServer);
  }

  /**
   * A non-static inner class, so its constructor can use the enclosing resolver's strRes to build
   * the localized message.
   */
  private class MirrorServerRequiredException extends RuntimeException {
    MirrorServerRequiredException() {
      super(strRes.format("stublet.mirror.server.required"));
    }
  }
}

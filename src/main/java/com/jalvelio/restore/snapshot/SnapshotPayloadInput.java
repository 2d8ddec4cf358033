/*
 * Builds the restore item-data lookup for one mount path from a chain of snapshot backups. Each
 * backup that holds the mount becomes one lookup link, and each link falls back to the link for
 * the next older backup. The whole chain is wrapped in a GlobalRestoreItemDataLookup.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.snapshot.SeeekableByteChannelTrackerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class SnapshotPayloadInput {

  private final FileService fileService;
  private final SnapshotBackupChain chain;

  SnapshotPayloadInput(FileService fileService, SnapshotBackupChain chain) {
    this.fileService = fileService;
    this.chain = chain;
  }

  public RestoreItemDataLookup openItemDataLookup(
      TreePath mountPath,
      DecryptionService decryption,
      SeeekableByteChannelTrackerFactory seeekableByteChannelTrackerFactory
  ) throws IOException {
    RestoreItemDataLookup next = RestoreItemDataLookup.ALL_MISSING;
    List<SnapshotBackup> backupList = chain.getBackupList();
    // The list runs from the target at index 0 to the oldest base at the end, so walking it
    // backwards wraps older links first. For example, with [B2, B1, B0] the chain ends as B2 → B1
    // → B0 → ALL_MISSING. Backups without the mount are left out of the chain.
    for (int i = backupList.size() - 1; i >= 0; i--) {
      SnapshotBackup backup = backupList.get(i);
      Optional<UUID> mountIdOptional = backup.getMountIdForPath(mountPath);
      if (mountIdOptional.isPresent()) {
        UUID mountId = mountIdOptional.get();
        // Only the target (index 0) keeps item ids unchanged. Older backups need a container
        // mapper to turn a thumbprint into their own item id.
        next = new SnapshotRestoreItemDataLookup(
            i == 0 ? SnapshotRestorePayload.Mapper.IDENTITY :
                backup.getContainerMapper(mountId),
            backup.getContainerIndex(mountId),
            backup.getContainer(seeekableByteChannelTrackerFactory),
            next
        );
      }
    }
    return new GlobalRestoreItemDataLookup(
        fileService,
        decryption,
        chain,
        next,
        seeekableByteChannelTrackerFactory
    );
  }
}

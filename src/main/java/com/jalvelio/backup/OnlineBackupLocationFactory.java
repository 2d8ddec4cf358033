/*
 * Backup location factory for online backups, which never have a local payload directory.
 */
package com.jalvelio.backup;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public class OnlineBackupLocationFactory extends AbstractBackupLocationFactory {

  /**
   * Uses FailureToken.DISABLED when no token is given.
   */
  public OnlineBackupLocationFactory(Path backupHistoryPath) {
    super(backupHistoryPath, FailureToken.DISABLED);
  }

  public OnlineBackupLocationFactory(Path backupHistoryPath, FailureToken failureToken) {
    super(backupHistoryPath, failureToken);
  }

  @Override
  public Optional<Channel> getPayloadDirectoryPath(UUID account, BackupDate date) {
    return Optional.empty();
  }
}

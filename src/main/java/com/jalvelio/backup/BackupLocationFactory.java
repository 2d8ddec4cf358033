package com.jalvelio.backup;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

/**
 * Supplies where a backup's history, indexes and payloads live, keyed by account and backup date.
 */
public interface BackupLocationFactory {
    Path getBackupHistoryPath();

    Path getIndexDirectoryPath(final UUID accountId, final BackupDate backupDate);

    Optional<Channel> getPayloadDirectoryPath(final UUID accountId, final BackupDate backupDate);

    FailureToken getFailureToken();
}

/*
 * Places snapshot payloads under one fixed channel, extended per account and backup date, and
 * leaves backup history handling to the base factory.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.AbstractBackupLocationFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

@SuppressWarnings({"WeakerAccess", "SpringJavaAutowiringInspection"})
public class SnapshotBackupLocationFactory extends AbstractBackupLocationFactory {

    private final Channel payloadChannel;

    public SnapshotBackupLocationFactory(
            Path backupHistoryPath,
            Channel channel,
            FailureToken failureToken) {
        super(backupHistoryPath, failureToken);
        payloadChannel = channel;
    }

    // Always present: the configured channel with the account id and backup date added to its
    // path.
    @Override
    public Optional<Channel> getPayloadDirectoryPath(UUID accountId, BackupDate backupDate) {
        return Optional.of(addAccountIdAndBackupDateToChannelPath(payloadChannel, accountId,
                backupDate));
    }
}

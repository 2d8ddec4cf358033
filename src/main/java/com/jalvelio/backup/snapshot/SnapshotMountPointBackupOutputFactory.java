/*
 * Hands out one SnapshotMountPointBackupOutput per mount point of a backup, all writing into the
 * same BackupOutput with the same account, key, date, backup set and failure settings. Each call
 * to openOutput opens a mount output for the mount, gives it the next container id and picks its
 * base info from the previous mount id. done passes the layout on to the shared backup output's
 * done.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutput;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class SnapshotMountPointBackupOutputFactory implements MountPointBackupOutputFactory {
    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    /**
     * Passed to every output; decides whether their write failures are thrown or only recorded.
     */
    private final boolean primary;
    /**
     * Channel id given to each output; SnapshotBackupContext passes PayloadTypeId.PLATFORM_ID
     * here.
     */
    private final UUID channelId;
    private final BackupOutput backupOutput;
    private final UUID accountId;
    private final SecureKey backupKey;
    private final boolean caseSensitive;
    private final long backupDateInSeconds;
    private final UUID backupSetId;
    private final ImmutableList<BackupSetInfo> backupSetInfoList;
    /**
     * Next container id to hand out, starting at 0 and rising by one per openOutput call: the
     * first mount gets 0, the second 1, and so on. Being a short, it wraps to -32768 after 32767.
     */
    private short nextContainerId = 0;
    /**
     * Asked in openOutput for the base info matching each mount's previous mount id.
     */
    private final BaseBackupInfo baseBackupInfo;
    private final FailureToken failureToken;
    /**
     * Given to every output, which asks it for one global container per payload writer;
     * SnapshotBackupContext passes GlobalContainerFactory.DISABLED.
     */
    private final GlobalContainerFactory globalContainerFactory;
    private final ExtraDataKeyFilter extraDataKeyFilter;

    public SnapshotMountPointBackupOutputFactory(StringResource strRes,
                                                 SecurityServiceProvider securityServiceProvider,
                                                 boolean primary,
                                                 UUID channelId,
                                                 BackupOutput backupOutput,
                                                 UUID accountId,
                                                 SecureKey backupKey,
                                                 boolean caseSensitive,
                                                 long backupDateInSeconds,
                                                 UUID backupSetId,
                                                 ImmutableList<BackupSetInfo> backupSetInfoList,
                                                 BaseBackupInfo baseBackupInfo,
                                                 FailureToken failureToken,
                                                 GlobalContainerFactory globalContainerFactory,
                                                 ExtraDataKeyFilter extraDataKeyFilter) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.primary = primary;
        this.channelId = channelId;
        this.backupOutput = backupOutput;
        this.accountId = accountId;
        this.backupKey = backupKey;
        this.caseSensitive = caseSensitive;
        this.backupDateInSeconds = backupDateInSeconds;
        this.backupSetId = backupSetId;
        this.backupSetInfoList = backupSetInfoList;
        this.baseBackupInfo = baseBackupInfo;
        this.failureToken = failureToken;
        this.globalContainerFactory = globalContainerFactory;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    /**
     * The container id is read and incremented in the same expression, so each output gets a
     * distinct id until it wraps. The previous mount id, which may be empty, selects the base info
     * handed to the new output.
     */
    @Override
    public MountPointBackupOutput openOutput(TreePath mountPoint, UUID mountId,
                                             Optional<UUID> previousMountId,
                                             TelemetrySession telemetrySession) {
        BackupMountOutput mountOutput = backupOutput.openMountOutput(mountPoint, mountId);
        return new SnapshotMountPointBackupOutput(strRes,
                primary, channelId, mountId, securityServiceProvider,
                nextContainerId++, mountOutput,
                accountId, backupKey, caseSensitive, backupDateInSeconds,
                backupSetId, backupSetInfoList, baseBackupInfo.getMountInfo(previousMountId),
                failureToken,
                globalContainerFactory,
                extraDataKeyFilter);
    }

    @Override
    public void done(Layout layout) throws IOException {
        backupOutput.done(layout);
    }
}

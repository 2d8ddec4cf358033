package com.jalvelio.backup.online;

import com.jalvelio.backup.MountPointBackupOutput;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Optional;
import java.util.UUID;

/**
 * Factory for mount point backup outputs
 */
class OnlineMountPointBackupOutputFactory implements MountPointBackupOutputFactory {

    /**
     * Values shared by every mount output the factory creates; only the retry tracker and the
     * mount output itself are made per mount.
     */
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupOutput backupOutput;
    private final BackupSession backupSession;
    private final UUID accountId;
    private final SecureKey backupKey;
    private final boolean caseSensitive;
    private final long backupDateInSeconds;
    private final UUID backupSetId;
    private final ImmutableList<BackupSetInfo> backupSetInfoList;
    private final int smallFileThreshold;
    private final int connectionPoolSize;
    private final int heartbeatTimeoutInMillis;
    private final CancellationToken cancellationToken;
    private final AbortionToken abortionToken;
    private final StringResource strRes;
    private final RetryManager retryManager;
    private final ExtraDataKeyFilter extraDataKeyFilter;
    private final OioConnectionParameters oioConnectionParameters;

    /**
     * Creates a new factory for mount point backup outputs using plain network connection.
     *
     * @param securityServiceProvider  security service provider for entry encryption
     * @param backupOutput           backup outputs service
     * @param backupSession          connected backup session
     * @param accountId              account ID
     * @param backupKey              backup key
     * @param caseSensitive          case sensitivity flag
     * @param backupDateInSeconds    backup date (in seconds since the Unix epoch)
     * @param backupSetId            backup set ID
     * @param backupSetInfoList      list of previous backup set info
     * @param smallFileThreshold         threshold in bytes between a small and a large file
     * @param connectionPoolSize     number of concurrent connections to establish for payload
     *                               upload
     * @param heartbeatTimeoutInMillis heartbeat interval in milliseconds
     * @param cancellationToken        cancellation token
     * @param abortionToken            abortion token
     * @param strRes                   string resource
     */
    OnlineMountPointBackupOutputFactory(final SecurityServiceProvider securityServiceProvider,
                                        final BackupOutput backupOutput,
                                        final BackupSession backupSession,
                                        final UUID accountId,
                                        final SecureKey backupKey,
                                        final boolean caseSensitive,
                                        final long backupDateInSeconds,
                                        final UUID backupSetId,
                                        final ImmutableList<BackupSetInfo> backupSetInfoList,
                                        final int smallFileThreshold,
                                        final int connectionPoolSize,
                                        final OioConnectionParameters oioConnectionParameters,
                                        final int heartbeatTimeoutInMillis,
                                        final CancellationToken cancellationToken,
                                        final AbortionToken abortionToken,
                                        final StringResource strRes,
                                        final RetryManager retryManager,
                                        final ExtraDataKeyFilter extraDataKeyFilter) {
        this.securityServiceProvider = securityServiceProvider;
        this.backupOutput = backupOutput;
        this.backupSession = backupSession;
        this.accountId = accountId;
        this.backupKey = backupKey;
        this.caseSensitive = caseSensitive;
        this.backupDateInSeconds = backupDateInSeconds;
        this.backupSetId = backupSetId;
        this.backupSetInfoList = backupSetInfoList;
        this.smallFileThreshold = smallFileThreshold;
        this.connectionPoolSize = connectionPoolSize;
        this.oioConnectionParameters = oioConnectionParameters;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        // Fails fast here rather than deferring the null check to each created output.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.retryManager = retryManager;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    /**
     * previousMountId is not used on this path; every mount output is built the same way whether
     * or not an earlier mount exists.
     */
    @Override
    public MountPointBackupOutput openOutput(final TreePath mountPoint,
                                             final UUID mountId,
                                             final Optional<UUID> previousMountId,
                                             final TelemetrySession telemetrySession) {
        // Opens the local mount output first, since the new online output depends on it for the
        // index path and size.
        final BackupMountOutput mountOutput = backupOutput.openMountOutput(mountPoint, mountId);
        // Each mount gets an independent retry tracker, so retries spent on one mount do not count
        // against another.
        return new OnlineMountBackupOutput(
                backupSession, mountId, securityServiceProvider, mountOutput, accountId, backupKey,
                caseSensitive, backupDateInSeconds, backupSetId, backupSetInfoList,
                smallFileThreshold, connectionPoolSize, oioConnectionParameters,
                retryManager.independentTracker(), heartbeatTimeoutInMillis, cancellationToken, abortionToken,
                strRes, extraDataKeyFilter, telemetrySession);
    }

    /**
     * Nothing has to be finalized on the online path once all mounts are done.
     */
    @Override
    public void done(final Layout layout) {
        // do nothing
    }
}

/*
 * Backup context for snapshot backups, whose output goes to a BackupOutput that this context
 * opens, finishes and deletes. Its mount-point factory is fixed to the primary role, the platform
 * payload type id as channel, a base backup with no missing items and a disabled global container
 * factory. Session hooks do nothing, and the storage server is used here only to look up missing
 * files.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.AbstractBackupContext;
import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.UUID;

public class SnapshotBackupContext extends AbstractBackupContext {

    /**
     * Handed to each mount-point output factory created by this context.
     */
    private final FailureToken failureToken;
    private final ExtraDataKeyFilter extraDataKeyFilter;

    /**
     * SnapshotBackupOutputFactory.createContext builds this, supplying the per-backup values
     * alongside its own held collaborators.
     */
    SnapshotBackupContext(TreePathFactory treePathFactory,
                          SecurityServiceProvider securityServiceProvider,
                          StorageServer storageServer,
                          BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator,
                          AccountCredentials credentials,
                          BackupOutput backupOutput, long backupDateInSeconds,
                          StringResource strRes,
                          CancellationToken cancellationToken,
                          RetryManager retryManager,
                          FailureToken failureToken,
                          TelemetrySession telemetrySession,
                          ExtraDataKeyFilter extraDataKeyFilter) {
        super(storageServer, credentials, backupDateInSeconds, treePathFactory,
                backupOutput, securityServiceProvider, backupAnalysisIssueConsolidator, strRes,
                cancellationToken, retryManager, telemetrySession);
        this.failureToken = failureToken;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    /**
     * Returns a new factory per call that writes into this context's backupOutput. Primary is
     * passed as true, so its mount outputs rethrow write errors instead of only recording them in
     * the failure token. The backupDateInSeconds argument given here, not a stored date, goes to
     * the factory.
     */
    @Override
    public MountPointBackupOutputFactory createMountPointBackupOutputFactory(UUID accountId,
                                                                             SecureKey backupKey,
                                                                             boolean caseSensitive,
                                                                             long backupDateInSeconds,
                                                                             int smallFileThreshold,
                                                                             UUID backupSetId,
                                                                             ImmutableList<BackupSetInfo> backupSetInfoList) {
        return new SnapshotMountPointBackupOutputFactory(strRes, securityServiceProvider, true,
                PayloadTypeId.PLATFORM_ID, backupOutput, accountId, backupKey, caseSensitive,
                backupDateInSeconds, backupSetId, backupSetInfoList,
                BaseBackupInfo.NO_ITEMS_MISSING, failureToken, GlobalContainerFactory.DISABLED,
                extraDataKeyFilter);
    }

    /**
     * Does nothing; the output is opened per layout in open instead.
     */
    @Override
    @SuppressWarnings({"EmptyMethod"})
    public void beginSession() {
    }

    @Override
    public void open(Layout layout) throws IOException {
        backupOutput.open(layout);
    }

    @Override
    public void done(Layout layout) throws IOException {
        backupOutput.done(layout);
    }

    @Override
    public void endSession() {
    }

    /**
     * Aborting discards the whole backup output by deleting it.
     */
    @Override
    public void abort() throws IOException {
        backupOutput.delete();
    }

    /**
     * Always null; this context offers no abortion token.
     */
    @Override
    public AbortionToken getAbortionToken() {
        return null;
    }

    /**
     * Looks up missing files through the storage server's backups manager, using this context's
     * credentials with the given date, index id and telemetry session.
     */
    @Override
    public RangeList getMissingEntries(long backupDateInSeconds,
                                       UUID indexId,
                                       boolean deduplicateMissing,
                                       TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        return storageServer.getBackupsManager().getMissingFiles(credentials,
                backupDateInSeconds, indexId, telemetrySession);
    }

    @Override
    public ClientBackupType getClientBackupType() {
        // Identifies this context as a snapshot backup.
        return ClientBackupType.SNAPSHOT;
    }
}

/*
 * Creates snapshot backup contexts: it holds the collaborators that stay the same across backups
 * and combines them with the per-backup values passed to createContext. Each call builds a fresh
 * SnapshotBackupContext, and that context in turn creates the mount-point output factories that do
 * the writing.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.security.SecurityServiceProvider;
import com.talrotro.telemetry.TelemetrySession;

public class SnapshotBackupOutputFactory implements BackupContextFactory {
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator;
    /**
     * Passed on to every context, so all of them report write failures through the same token.
     */
    private final FailureToken failureToken;
    /**
     * Handed down through each context to every mount-point output it creates.
     */
    private final ExtraDataKeyFilter extraDataKeyFilter;

    /**
     * Every value is stored as given; none is checked for null.
     */
    public SnapshotBackupOutputFactory(
            StringResource strRes,
            TreePathFactory treePathFactory,
            SecurityServiceProvider securityServiceProvider,
            BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator,
            FailureToken failureToken, ExtraDataKeyFilter extraDataKeyFilter) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.backupAnalysisIssueConsolidator = backupAnalysisIssueConsolidator;
        this.failureToken = failureToken;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    /**
     * Builds a new context per call from the held collaborators plus this call's storage server,
     * credentials, backup date, cancellation token, retry manager, backup output and telemetry
     * session.
     */
    @Override
    public BackupContext createContext(StoragePlatform storagePlatform,
                                       StorageServer storageServer,
                                       AccountCredentials credentials,
                                       long backupDateInSeconds,
                                       CancellationToken cancellationToken,
                                       RetryManager retryManager,
                                       RetryManager backupSessionRetryManager,
                                       BackupOutput backupOutput,
                                       StatusText statusText,
                                       TelemetrySession telemetrySession) {
        return new SnapshotBackupContext(treePathFactory,
                securityServiceProvider,
                storageServer,
                backupAnalysisIssueConsolidator,
                credentials,
                backupOutput,
                backupDateInSeconds,
                strRes,
                cancellationToken,
                retryManager,
            failureToken,
            telemetrySession,
            extraDataKeyFilter);
    }
}

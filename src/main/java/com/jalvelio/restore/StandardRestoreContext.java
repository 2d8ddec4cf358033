/*
 * Holds the fixed facts of one restore run (its type, its restore date in seconds, the account
 * credentials and the storage server) along with the payload input provider, and reports how the
 * run ended to the storage server's analysis manager. Each submit method passes on the stored
 * credentials, type and date together with the caller's elapsed time. The three outcomes differ
 * only in their extra data: a summary and issues for success, the cancellation source for an
 * interruption, and a reason string for failure.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;

import java.util.List;

public class StandardRestoreContext implements RestoreContext {

    private final BackupMountPayloadInputProvider backupMountPayloadInputProvider;
    /**
     * Kept in seconds and passed unchanged to every analysis submission.
     */
    private final long restoreDateInSeconds;
    private final AccountCredentials credentials;
    private final StorageServer storageServer;
    private final ClientRestoreType restoreType;

    public StandardRestoreContext(
            ClientRestoreType restoreType,
            BackupMountPayloadInputProvider backupMountPayloadInputProvider,
            long restoreDateInSeconds,
            AccountCredentials credentials,
            StorageServer storageServer) {
        this.restoreType = restoreType;
        this.backupMountPayloadInputProvider = backupMountPayloadInputProvider;
        this.restoreDateInSeconds = restoreDateInSeconds;
        this.credentials = credentials;
        this.storageServer = storageServer;
    }

    @Override
    public BackupMountPayloadInputProvider getProvider() {
        return backupMountPayloadInputProvider;
    }

    @Override
    public void submitSuccessfulAnalysis(long elapsedTimeInSeconds, RestoreSummary summary, List<Issue> issues) {
        // The summary is unpacked into its counts, size and message, so the analysis manager
        // receives them as separate arguments in this fixed order.
        storageServer.getAnalysisManager().submitSuccessfulRestoreAnalysis(credentials, restoreType, restoreDateInSeconds, elapsedTimeInSeconds,
                summary.getRestoredItemCount(), summary.getRestoredSize(), summary.getSkippedItemCount(),
                summary.getWarningCount(), summary.getErrorCount(), summary.getMessage(), issues
        );
    }

    /**
     * Submits the analysis of a restore process that was interrupted.
     */
    @Override
    public void submitInterruptedAnalysis(long elapsedTimeInSeconds, CancellationSource cancellationSource) {
        storageServer.getAnalysisManager().submitInterruptedRestoreAnalysis(credentials, restoreType, restoreDateInSeconds, elapsedTimeInSeconds, cancellationSource);
    }

    @Override
    public void submitFailedAnalysis(long elapsedTimeInSeconds, String reason) {
        storageServer.getAnalysisManager().submitFailedRestoreAnalysis(credentials, restoreType, restoreDateInSeconds, elapsedTimeInSeconds, reason);
    }
}

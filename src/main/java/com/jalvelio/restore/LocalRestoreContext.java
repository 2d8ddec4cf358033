/*
 * Implements RestoreContext for local backups by handing out the payload input provider given at
 * construction and turning each of the three analysis outcomes into a single info log line.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;
import com.google.common.base.Preconditions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore context of a backup kept locally (local or snapshot backups). There is no storage
 * server to report the restore analysis to, so the outcome is written to the log.
 */
public class LocalRestoreContext implements RestoreContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalRestoreContext.class);

    private final BackupMountPayloadInputProvider backupMountPayloadInputProvider;

    public LocalRestoreContext(BackupMountPayloadInputProvider backupMountPayloadInputProvider) {
        // Fails fast with NullPointerException, so getProvider never returns null.
        this.backupMountPayloadInputProvider = Preconditions.checkNotNull(backupMountPayloadInputProvider, "backupMountPayloadInputProvider");
    }

    @Override
    public BackupMountPayloadInputProvider getProvider() {
        return backupMountPayloadInputProvider;
    }

    @Override
    public void submitSuccessfulAnalysis(long analysisMs, RestoreSummary resultSummary, List<Issue> analysisIssues) {
        // Only counts from the summary are logged, and the issue list is reduced to its size; the
        // individual issues are not written.
        LOGGER.info("Local restore finished in {} ms: {} items restored ({} bytes), {} skipped, {} warnings, {} errors, {} issues",
                analysisMs, resultSummary.getRestoredItemCount(), resultSummary.getRestoredSize(), resultSummary.getSkippedItemCount(),
                resultSummary.getWarningCount(), resultSummary.getErrorCount(), analysisIssues.size());
    }

    @Override
    public void submitInterruptedAnalysis(long analysisMs, CancellationSource cancellationSource) {
        // The cancellation source appears through its string form.
        LOGGER.info("Local restore interrupted after {} ms by {}", analysisMs, cancellationSource);
    }

    @Override
    public void submitFailedAnalysis(long analysisMs, String failedReason) {
        // Logged at info level like the other outcomes, with the reason string as given.
        LOGGER.info("Local restore failed after {} ms: {}", analysisMs, failedReason);
    }
}

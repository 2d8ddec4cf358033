/*
 * Gives restore analysis its backup payload provider and takes the analysis outcome through one of
 * three submit methods: success with summary and issues, interruption with its cancellation
 * source, or failure with a reason.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;

import java.util.List;

public interface RestoreContext
{
    BackupMountPayloadInputProvider
    getProvider();

    void submitSuccessfulAnalysis(long analysisMs,
                                  RestoreSummary resultSummary,
                                  List<Issue> analysisIssues);

    /**
     * Reports the analysis time together with the source that cancelled it.
     */
    void submitInterruptedAnalysis(long analysisMs,
                                   CancellationSource cancellationSource);

    void submitFailedAnalysis(long analysisMs,
                              String failedReason);
}

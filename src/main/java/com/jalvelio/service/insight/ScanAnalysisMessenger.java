/*
 * Reports the outcome of one analysis run to AnalysisManager under fixed credentials and a fixed
 * schema version. It converts the task start time and the durations from milliseconds into whole
 * seconds. ScanAnalysisTaskMessenger forwards its final task events here through the
 * AnalysisMessenger interface, and each of the three callbacks maps to one submit method.
 */
package com.jalvelio.service.insight;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AnalysisManager;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;

import java.time.Instant;
import java.util.List;
import java.util.OptionalLong;

public class ScanAnalysisMessenger implements ScanAnalysisTaskMessenger.AnalysisMessenger {
    private final long taskDateInMillis;
    private final AccountCredentials credentials;
    private final AnalysisManager analysisManager;
    private final int schemaVersion;

    public ScanAnalysisMessenger(long taskDateInMillis, AccountCredentials credentials,
            AnalysisManager analysisManager, int schemaVersion) {
        this.taskDateInMillis = taskDateInMillis;
        this.credentials = credentials;
        this.analysisManager = analysisManager;
        this.schemaVersion = schemaVersion;
    }

    /**
     * Integer division truncates, so 2999 ms becomes 2 seconds and anything under 1000 ms becomes
     * 0.
     */
    private static long millisToSeconds(long millis) {
        return millis / 1000;
    }

    @Override
    public void success(ScanAnalysisSuccess result, List<Issue> issues) {
        long taskDuration = millisToSeconds(result.getDuration());
        analysisManager.submitSuccessfulScanAnalysisAnalysis(credentials, millisToSeconds(taskDateInMillis), taskDuration,
                result.getWarningCount(), result.getErrorCount(), result.getStatus(), issues, schemaVersion);
    }

    @Override
    public void cancelled(long durationInMillis, CancellationSource source) {
        long taskDuration = millisToSeconds(durationInMillis);
        analysisManager.submitInterruptedScanAnalysisAnalysis(credentials, millisToSeconds(taskDateInMillis), taskDuration,
                source, schemaVersion);
    }

    @Override
    public void failed(OptionalLong durationInMillis, String reason) {
        // When no duration is given, as when the task messenger closes without a final message,
        // the duration is measured from the task start to now; for example, a start at 10000 ms
        // and a current time of 73500 ms give 63 seconds.
        long taskDuration = millisToSeconds(durationInMillis
                .orElseGet(() -> Instant.now().toEpochMilli() - taskDateInMillis));
        analysisManager.submitFailedScanAnalysisAnalysis(credentials, millisToSeconds(taskDateInMillis),
                taskDuration, reason, schemaVersion);
    }
}

/*
 * Reports the outcome of an archiving task to the analysis manager for one account. It sends one
 * of three reports: success with counts and issues, cancellation with its source, or failure with
 * a reason. Every report converts the task start time and the duration from milliseconds to whole
 * seconds before submitting.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AnalysisManager;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.tasks.ArchivingSuccess;

import java.time.Instant;
import java.util.List;
import java.util.OptionalLong;

class ArchivingAnalysisMessenger implements ArchivingTaskMessenger.AnalysisMessenger {

    private final long taskDateInMillis;
    private final AccountCredentials credentials;
    private final AnalysisManager analysisManager;

    ArchivingAnalysisMessenger(
            final long taskDateInMillis,
            final AccountCredentials credentials,
            final AnalysisManager analysisManager) {
        this.taskDateInMillis = taskDateInMillis;
        this.credentials = credentials;
        this.analysisManager = analysisManager;
    }

    /**
     * Integer division truncates toward zero: 1999 ms becomes 1 s and 999 ms becomes 0.
     */
    private static long millisToSeconds(final long millis) {
        return millis / 1000;
    }

    @Override
    public void success(final ArchivingSuccess result, final List<Issue> issues) {
        this.analysisManager.submitSuccessfulArchivalAnalysis(
                this.credentials,
                millisToSeconds(this.taskDateInMillis),
                millisToSeconds(result.getDuration()),
                result.getStubCount(),
                result.getStubSize(),
                result.getWarningCount(),
                result.getErrorCount(),
                result.getStatus(),
                issues);
    }

    @Override
    public void cancelled(final long durationInMillis, final CancellationSource source) {
        this.analysisManager.submitInterruptedArchivalAnalysis(
                this.credentials,
                millisToSeconds(this.taskDateInMillis),
                millisToSeconds(durationInMillis),
                source);
    }

    @Override
    public void failed(final OptionalLong durationInMillis, final String reason) {
        this.analysisManager.submitFailedArchivalAnalysis(
                this.credentials,
                millisToSeconds(this.taskDateInMillis),
                millisToSeconds(durationInMillis.orElseGet(() -> Instant.now().toEpochMilli() - this.taskDateInMillis)),
                reason);
    }

}

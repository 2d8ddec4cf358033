/*
 * Builds outcome reports for archival, backup, restore and scan runs and hands them to
 * StoragePlatformAnalysisManager. Each public submit method fills one analysis object with an
 * AnalysisType code, a message and a duration. Success variants also add counts and issue entries
 * through populateInfoList. Every path then narrows to the five-argument submitAnalysis, which
 * tags the report with a type string and forwards it. The hasBeenCalled flag lets only the first
 * submission made through an instance reach the platform manager, so one instance serves a single
 * run.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.DuplicatedIssue;
import com.jalvelio.common.issue.Issue;
import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.util.List;

public class AnalysisManager
{
    /**
     * Supplies the localized message templates and info-list labels; checked non-null in the
     * constructor because every failure, cancellation and populateInfoList path reads from it.
     */
    private final StringResource strRes;
    private final StoragePlatformAnalysisManager storagePlatformAnalysisManager;
    /**
     * Set by the first call to the five-argument submitAnalysis and never cleared; any later
     * submit on the same instance returns without forwarding anything.
     */
    private boolean hasBeenCalled = false;

    AnalysisManager(StringResource strRes, StoragePlatformAnalysisManager storagePlatformAnalysisManager)
    {
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.storagePlatformAnalysisManager = storagePlatformAnalysisManager;

    }

    /**
     * Creates a fresh ArchivalAnalysis with code 1 and the caller's message, stub size and count.
     * The raw issues are grouped into DuplicatedIssue entries before being listed.
     */
    public void submitSuccessfulArchivalAnalysis(
            AccountCredentials credentials,
            long archivalDateInSeconds,
            long durationInSeconds,
            int stubCount,
            long stubSize,
            int warningCount,
            int errorCount,
            String message,
            List<Issue> issues)
    {
        ArchivalAnalysis analysis = new ArchivalAnalysis();
        analysis.setAnalysisType(AnalysisType.SUCCESS.getCode());
        analysis.setMessage(message);
        analysis.setDuration(durationInSeconds);
        analysis.setStubSize(stubSize);
        analysis.setStubCount(stubCount);
        // Archival reports have no skipped figure, so 0 is passed and populateInfoList adds no
        // skipped entry.
        populateInfoList(analysis.getInfoList(), 0, warningCount, errorCount, DuplicatedIssue.asDuplicatedIssueList(issues));
        submitArchivalAnalysis(credentials, archivalDateInSeconds, analysis);
    }

    public void submitInterruptedArchivalAnalysis(
            AccountCredentials credentials,
            long archivalDateInSeconds,
            long durationInSeconds,
            CancellationSource source)
    {
        ArchivalAnalysis analysis = new ArchivalAnalysis();
        analysis.setAnalysisType(AnalysisType.CANCELLED.getCode());
        // The CancellationSource object itself is the format argument, so MessageFormat renders it
        // with its own string form.
        analysis.setMessage(MessageFormat.format(strRes.getString("cancelled.by.0"), source));
        analysis.setDuration(durationInSeconds);
        submitArchivalAnalysis(credentials, archivalDateInSeconds, analysis);
    }

    public void submitFailedArchivalAnalysis(
            AccountCredentials credentials,
            long archivalDateInSeconds,
            long durationInSeconds,
            String failureReason)
    {
        ArchivalAnalysis analysis = new ArchivalAnalysis();
        analysis.setAnalysisType(AnalysisType.FAILED.getCode());
        // Unlike the backup and restore failure paths, the reason is stored verbatim with no
        // resource template around it.
        analysis.setMessage(failureReason);
        analysis.setDuration(durationInSeconds);
        submitArchivalAnalysis(credentials, archivalDateInSeconds, analysis);
    }

    /**
     * The caller supplies the BackupAnalysis, and it is mutated in place, so any fields the caller
     * set beforehand are kept in the submitted report.
     */
    public void submitSuccessfulBackupAnalysis(
            BackupAnalysis analysis,
            AccountCredentials credentials,
            long backupDateInSeconds,
            ClientBackupType clientBackupType,
            long elapsedTimeInSeconds,
            int selectedFiles,
            long selectedSize,
            long transferSize,
            int warningCount,
            int errorCount,
            String message,
            List<DuplicatedIssue> issues)
    {
        analysis.setAnalysisType(AnalysisType.SUCCESS.getCode());
        analysis.setBackupType(clientBackupType.getCode());
        analysis.setMessage(message);
        analysis.setDuration(elapsedTimeInSeconds);
        analysis.setSelectedSize(selectedSize);
        analysis.setSelectedFiles(selectedFiles);
        analysis.setTransferSize(transferSize);
        // The issue list is passed through without grouping, so it must already be a
        // DuplicatedIssue list and must not be null, because populateInfoList calls isEmpty on it.
        populateInfoList(analysis.getInfoList(), 0, warningCount, errorCount, issues);
        submitBackupAnalysis(credentials, backupDateInSeconds, analysis);
    }

    public void submitInterruptedBackupAnalysis(
            BackupAnalysis analysis,
            AccountCredentials credentials,
            long backupDateInSeconds,
            ClientBackupType clientBackupType,
            long elapsedTimeInSeconds,
            String source)
    {
        analysis.setAnalysisType(AnalysisType.CANCELLED.getCode());
        analysis.setBackupType(clientBackupType.getCode());
        // The source string is wrapped in the backup.interrupted.by.0 template rather than stored
        // as given.
        analysis.setMessage(MessageFormat.format(strRes.getString("backup.interrupted.by.0"), source));
        analysis.setDuration(elapsedTimeInSeconds);
        submitBackupAnalysis(credentials, backupDateInSeconds, analysis);
    }

    public void submitFailedBackupAnalysis(
            BackupAnalysis analysis,
            AccountCredentials credentials,
            long backupDateInSeconds,
            ClientBackupType clientBackupType,
            long elapsedTimeInSeconds,
            String failureReason)
    {
        analysis.setAnalysisType(AnalysisType.FAILED.getCode());
        analysis.setBackupType(clientBackupType.getCode());
        // The failure reason fills the {0} slot of the backup.failed.to.complete.0 template.
        analysis.setMessage(MessageFormat.format(strRes.getString("backup.failed.to.complete.0"), failureReason));
        analysis.setDuration(elapsedTimeInSeconds);
        submitBackupAnalysis(credentials, backupDateInSeconds, analysis);
    }

    public void submitSuccessfulRestoreAnalysis(
            AccountCredentials credentials,
            ClientRestoreType restoreType,
            long restoreDateInSeconds,
            long elapsedTimeInSeconds,
            int restoredCount,
            long restoredSize,
            int skippedCount,
            int warningCount,
            int errorCount,
            String message,
            List<Issue> issues)
    {
        RestoreAnalysis analysis = new RestoreAnalysis();
        analysis.setAnalysisType(AnalysisType.SUCCESS.getCode());
        analysis.setRestoreType(restoreType.getCode());
        analysis.setMessage(message);
        analysis.setRestoreDuration(elapsedTimeInSeconds);
        analysis.setRestoredCount(restoredCount);
        analysis.setRestoredSize(restoredSize);
        // Uses whole-second integer division, so 10,000 bytes over 4 seconds gives 2,500. A zero
        // or negative elapsed time would divide by zero or give a nonsense rate, so the total size
        // is reported instead.
        analysis.setBytesPerSecond(elapsedTimeInSeconds > 0 ? restoredSize / elapsedTimeInSeconds : restoredSize);
        // Restore is the only path that passes a real skipped count, which produces an extra
        // level-1 entry when it is above zero.
        populateInfoList(analysis.getInfoList(), skippedCount, warningCount, errorCount, DuplicatedIssue.asDuplicatedIssueList(issues));
        submitRestoreAnalysis(credentials, restoreDateInSeconds, analysis);
    }

    public void submitInterruptedRestoreAnalysis(
            AccountCredentials credentials,
            ClientRestoreType restoreType,
            long restoreDateInSeconds,
            long elapsedTimeInSeconds,
            CancellationSource source)
    {
        RestoreAnalysis analysis = new RestoreAnalysis();
        analysis.setAnalysisType(AnalysisType.CANCELLED.getCode());
        // Unlike the archival and scan cancellation paths, this one formats source.toValue()
        // rather than the CancellationSource object.
        analysis.setMessage(MessageFormat.format(strRes.getString("restore.interrupted.by.0"), source.toValue()));
        analysis.setRestoreType(restoreType.getCode());
        analysis.setRestoreDuration(elapsedTimeInSeconds);
        submitRestoreAnalysis(credentials, restoreDateInSeconds, analysis);
    }

    public void submitFailedRestoreAnalysis(
            AccountCredentials credentials,
            ClientRestoreType restoreType,
            long restoreDateInSeconds,
            long elapsedTimeInSeconds,
            String failureReason)
    {
        RestoreAnalysis analysis = new RestoreAnalysis();
        analysis.setAnalysisType(AnalysisType.FAILED.getCode());
        analysis.setMessage(MessageFormat.format(strRes.getString("restore.failed.to.complete.0"), failureReason));
        analysis.setRestoreType(restoreType.getCode());
        analysis.setRestoreDuration(elapsedTimeInSeconds);
        submitRestoreAnalysis(credentials, restoreDateInSeconds, analysis);
    }

    /**
     * The warning and error counts are longs here, while the other success paths take ints. The
     * schema version is recorded on the analysis alongside the outcome.
     */
    public void submitSuccessfulScanAnalysisAnalysis(
            AccountCredentials credentials,
            long scanAnalysisDateInSeconds,
            long durationInSeconds,
            long warningCount,
            long errorCount,
            String message,
            List<Issue> issues,
            int schemaVersion)
    {
        ScanAnalysisAnalysis analysis = new ScanAnalysisAnalysis();
        analysis.setAnalysisType(AnalysisType.SUCCESS.getCode());
        analysis.setMessage(message);
        analysis.setDuration(durationInSeconds);
        analysis.setSchemaVersion(schemaVersion);
        populateInfoList(analysis.getInfoList(), 0, warningCount, errorCount, DuplicatedIssue.asDuplicatedIssueList(issues));
        submitScanAnalysisAnalysis(credentials, scanAnalysisDateInSeconds, analysis);
    }

    public void submitInterruptedScanAnalysisAnalysis(
            AccountCredentials credentials,
            long scanAnalysisDateInSeconds,
            long durationInSeconds,
            CancellationSource source, int schemaVersion)
    {
        ScanAnalysisAnalysis analysis = new ScanAnalysisAnalysis();
        analysis.setAnalysisType(AnalysisType.CANCELLED.getCode());
        analysis.setMessage(MessageFormat.format(strRes.getString("cancelled.by.0"), source));
        analysis.setDuration(durationInSeconds);
        analysis.setSchemaVersion(schemaVersion);
        submitScanAnalysisAnalysis(credentials, scanAnalysisDateInSeconds, analysis);
    }

    public void submitFailedScanAnalysisAnalysis(
            AccountCredentials credentials,
            long scanAnalysisDateInSeconds,
            long durationInSeconds,
            String failureReason, int schemaVersion)
    {
        ScanAnalysisAnalysis analysis = new ScanAnalysisAnalysis();
        analysis.setAnalysisType(AnalysisType.FAILED.getCode());
        analysis.setMessage(failureReason);
        analysis.setDuration(durationInSeconds);
        analysis.setSchemaVersion(schemaVersion);
        submitScanAnalysisAnalysis(credentials, scanAnalysisDateInSeconds, analysis);
    }

    /**
     * Maps an issue's level to an info level: warning gives 1 and every other level gives 2. These
     * match the levels populateInfoList uses for its warning and error totals.
     */
    private int getInfoLevel(Issue issue)
    {
        int i;
        switch (issue.getLevel())
        {
            case warning:
                i = 1;
                break;
            default:
                i = 2;
                break;
        }
        return i;
    }

    /**
     * Appends entries to the analysis's own list, which the getInfoList accessors create lazily.
     * Entries come in a fixed order: skipped, warnings, errors, then one per distinct issue. A
     * count of zero or below adds nothing. With skipped 0, warnings 3, errors 1 and two issues,
     * four entries are added.
     */
    private void populateInfoList(
        List<AnalysisInfo> infoList,
        int skippedCount,
        long warningCount,
        long errorCount,
        List<DuplicatedIssue> issues)
    {
        if (skippedCount > 0)
        {
            // Skipped items are reported at level 1, the same level as warnings.
            infoList.add(new AnalysisInfo(1, strRes.getString("analysis.skipped"), skippedCount));
        }
        if (warningCount > 0)
        {
            infoList.add(new AnalysisInfo(1, strRes.getString("analysis.warnings"), warningCount));
        }
        if (errorCount > 0)
        {
            infoList.add(new AnalysisInfo(2, strRes.getString("analysis.errors"), errorCount));
        }
        if (!issues.isEmpty())
        {
            for (DuplicatedIssue issueDuplication : issues)
            {
                Issue issue = issueDuplication.getOriginalIssue();
                AnalysisInfo information = new AnalysisInfo();
                information.setMessage(issue.format(strRes));
                information.setLevel(getInfoLevel(issue));
                // The count is the number of times this issue occurred, so repeats collapse into
                // one entry rather than many.
                information.setCount(issueDuplication.getCount());
                infoList.add(information);
            }
        }
    }

    private void submitArchivalAnalysis(AccountCredentials credentials, long archivalDateInSeconds, ArchivalAnalysis analysis)
    {
        // The type string "archive" tells the platform manager which kind of report this is, and
        // it is sent without the post flag.
        submitAnalysis(credentials, archivalDateInSeconds, "archive", analysis);
    }

    private void submitBackupAnalysis(AccountCredentials credentials, long backupDateInSeconds, BackupAnalysis analysis)
    {
        submitAnalysis(credentials, backupDateInSeconds, "backup", analysis);
    }

    private void submitRestoreAnalysis(AccountCredentials credentials, long restoreDateInSeconds, RestoreAnalysis analysis)
    {
        submitAnalysis(credentials, restoreDateInSeconds, "restore", analysis);
    }

    private void submitScanAnalysisAnalysis(AccountCredentials credentials, long scanAnalysisDateInSeconds, ScanAnalysisAnalysis analysis)
    {
        // The scan path is the only caller that passes true for doPost; the other three go through
        // the four-argument overload, which passes false.
        submitAnalysis(credentials, scanAnalysisDateInSeconds, "scan", analysis, true);
    }

    private void submitAnalysis(
            AccountCredentials credentials,
            long startDateInSeconds,
            String type,
            Analysis analysis)
    {
        submitAnalysis(credentials, startDateInSeconds, type, analysis, false);
    }

    /**
     * The single exit point for all reports, where the one-submission rule is enforced before
     * delegating.
     */
    private void submitAnalysis(
            AccountCredentials credentials,
            long startDateInSeconds,
            String type,
            Analysis analysis,
            boolean doPost)
    {
        // If a success report has already been sent, a later failure or cancellation report for
        // the same instance is silently dropped. Whichever submission comes first is the one that
        // counts.
        if (hasBeenCalled)
        {
            return;
        }

        hasBeenCalled = true;

        storagePlatformAnalysisManager.submitAnalysis(credentials, startDateInSeconds, type, analysis, doPost);
    }
}

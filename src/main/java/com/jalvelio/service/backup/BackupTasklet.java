/*
 * Runs one backup in a fixed order: pre-flight check, account, last backup, context and session
 * start, output opening, the engine calculation, then the final layout, the finished outputs and
 * the success analysis. Each step is a call on a Run from BackupTaskletContextFactory. This class
 * keeps only the state that getStatus reads from other threads: the session reference shared with
 * the Context and the calculation's progress tracker. A failure after the session began submits an
 * interrupted analysis and aborts the context. From then on, the shared reference is always
 * cleared and the session ended.
 */
package com.jalvelio.service.backup;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupSummary;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.dto.tasks.BackupMountSuccess;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.service.tasks.Tasklet;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One backup run: pre-flight checks, account, previous backup, session and layout, the scan
 * calculation that uploads every mount, then the final layout and the analysis. The engine pieces
 * come from {@link BackupTaskletContextFactory}; this class only orders them.
 */
public class BackupTasklet implements Tasklet {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupTasklet.class);

    private final BackupTaskletContextFactory.Run run;
    private final CancellationToken cancellationToken;
    private final TaskProgressStageInfo stageInfo;
    /**
     * The same AtomicReference the Context holds, so BackupTaskService.getSession sees the session
     * this tasklet sets and clears.
     */
    private final AtomicReference<BackupSession> session;
    /**
     * volatile because execute sets it on the task's thread while getStatus reads it from others;
     * null until the calculation exists.
     */
    private volatile ProgressTracker<com.jalvelio.backup.BackupProgress> tracker;

    BackupTasklet(BackupTaskletContextFactory.Run run, CancellationToken cancellationToken,
                  TaskProgressStageInfo stageInfo, AtomicReference<BackupSession> session) {
        this.run = run;
        this.cancellationToken = cancellationToken;
        this.stageInfo = stageInfo;
        this.session = session;
    }

    @Override
    public Result execute() throws Exception {
        // Wall-clock start; both analyses receive the elapsed whole seconds, for example 125400 ms
        // elapsed gives 125.
        long started = System.currentTimeMillis();
        // Failures up to sessionOf propagate directly; the abort, cancellation and endSession
        // handling covers only the try block below.
        run.checkPreFlight();
        BackupTaskletContextFactory.Account account = run.resolveAccount();
        Optional<BackupInfo> lastBackup = run.findLastBackup(account);
        LOGGER.info(lastBackup.isPresent() ? "Incremental backup on top of {}" : "First backup{}",
                lastBackup.map(b -> b.getBackupDate().asString()).orElse(""));
        BackupContext context = run.createContext(account);
        context.beginSession();
        // The session is published only after beginSession, so getStatus never reads the throttle
        // of a session that has not begun.
        run.sessionOf(context).ifPresent(session::set);
        try {
            BackupTaskletContextFactory.Output output = run.openOutput(account, context, lastBackup);
            // The output is opened with a layout of no mounts; the layout listing the mounts is
            // built and passed to done after the calculation.
            context.open(output.layout(ImmutableList.of()));
            Map<TaskProgressStage, List<BackupResult>> results;
            // The feature dumps of the run are closed once the calculation has ended.
            try (BackupTaskletContextFactory.Calculation calculation = run.createCalculation(account, context, output, lastBackup)) {
                // Set before calculate so getStatus can report mount progress while the
                // calculation runs.
                tracker = calculation.getTracker();
                results = calculation.getExecutor().calculate();
            }
            // getOrDefault turns a stage with no results into an empty list; the summary counts
            // only the processing mounts, while the layout also lists the finalization ones.
            List<BackupResult> mounts = results.getOrDefault(TaskProgressStage.PROCESSING, List.of());
            // The META mount is finished in the finalization stage; the layout lists it too.
            List<BackupResult> layoutMounts = new ArrayList<>(mounts);
            layoutMounts.addAll(results.getOrDefault(TaskProgressStage.FINALIZATION, List.of()));
            ImmutableList<MountEntry> entries = output.mountEntries(layoutMounts);
            Layout layout = output.layout(entries);
            // The context is finished before the local copy and export outputs, both with the same
            // final layout.
            context.done(layout);
            output.done(layout);
            BackupSummary summary = new BackupSummary(mounts);
            BackupAnalysis analysis = new BackupAnalysis();
            // The analysis goes up with an empty issue list; the run's own issues are counted into
            // the task result below.
            context.submitSuccessfulBackupAnalysis(analysis, (System.currentTimeMillis() - started) / 1000, summary,
                    List.of());
            LOGGER.info("Backup {} done: {} mounts, {} items selected, {} bytes transferred",
                    new BackupDate(context.getBackupDateInSeconds()).asString(), entries.size(),
                    summary.getSelectedItemCount(), summary.getTransferredSize());
            // The issues the run reported (a failed script or dump, VSS errors) count with the files'.
            List<Issue> issues = run.getIssues();
            IssueSummary issueSummary = IssueSummary.summarize(issues);
            // For example, no file warnings plus one reported warning gives true; errors add the
            // files' errors to the reported errors and fatal issues.
            boolean warnings = summary.getWarningCount() + issueSummary.getWarningCount() > 0;
            boolean errors = summary.getErrorCount() + issueSummary.getErrorAndFatalCount() > 0;
            // Either flag marks the success DTO as having issues.
            return new Result(warnings, errors, success(results, warnings || errors), issues);
        } catch (Exception e) {
            // abort runs before the cancellation check, so the interrupted analysis is submitted
            // for cancelled and failed runs alike.
            abort(context, e, started);
            // A cancelled run fails somewhere inside the calculation; it ends as cancelled.
            if (cancellationToken.isCancelled()) {
                // A cancelled run surfaces as CancelledException carrying the token's source
                // instead of the exception the calculation threw.
                throw new CancelledException(cancellationToken.getSource());
            }
            throw e;
        } finally {
            // Cleared before endSession so status reads stop reaching a session that is ending.
            session.set(null);
            context.endSession();
        }
    }

    /**
     * Any failure while submitting the interrupted analysis or aborting is logged and swallowed,
     * so the exception that caused the abort is the one that propagates.
     */
    private void abort(BackupContext context, Exception cause, long started) {
        try {
            context.submitInterruptedBackupAnalysis(new BackupAnalysis(), (System.currentTimeMillis() - started) / 1000,
                    String.valueOf(cause.getMessage()));
            context.abort();
        } catch (Exception e) {
            LOGGER.warn("Abandoning the backup failed", e);
        }
    }

    /**
     * Every stage present in the results gets an entry, possibly empty; mounts flagged as removed
     * are left out of the DTO lists.
     */
    private BackupSuccess success(Map<TaskProgressStage, List<BackupResult>> results, boolean issuesFound) {
        BackupSuccess success = new BackupSuccess();
        success.setIssuesFound(issuesFound);
        results.forEach((stage, list) -> {
            List<BackupMountSuccess> mounts = new ArrayList<>();
            list.stream().filter(r -> !r.isMountRemoved()).map(BackupTaskletContextFactory::toDto).forEach(mounts::add);
            success.getMounts().put(stage, mounts);
        });
        return success;
    }

    @Override
    public BackupProgress getStatus() {
        // Built fresh on each call from the shared state; before a session and a tracker exist it
        // carries only the stage info.
        BackupProgress progress = new BackupProgress();
        progress.setTaskProgressStageInfo(stageInfo);
        BackupSession current = session.get();
        if (current != null) {
            progress.setThrottle(current.getThrottle());
        }
        ProgressTracker<com.jalvelio.backup.BackupProgress> currentTracker = tracker;
        if (currentTracker != null) {
            for (ProgressWithStatus<com.jalvelio.backup.BackupProgress> mount : currentTracker.getProgress()) {
                progress.getMounts().add(BackupTaskletContextFactory.toDto(mount));
            }
        }
        return progress;
    }
}

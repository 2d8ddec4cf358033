/*
 * Task that walks the logs newest first and deletes each one dated before a cut-off olderThanDays
 * days back from the start time. Deletion goes through LogFileService.delete, which also removes
 * the summary. A failed deletion becomes a warning issue and the walk goes on; the result carries
 * those issues and the run's start and duration.
 */
package com.jalvelio.service.log;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.tasks.LogDeletionProgress;
import com.jalvelio.dto.tasks.LogDeletionSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.Tasklet;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the logs (and their summaries) older than a number of days.
 */
public class LogDeletionTasklet implements Tasklet {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogDeletionTasklet.class);

    private final LogFileService logFileService;
    private final int olderThanDays;
    private final CancellationToken cancellationToken;

    public LogDeletionTasklet(LogFileService logFileService, int olderThanDays, CancellationToken cancellationToken) {
        this.logFileService = logFileService;
        this.olderThanDays = olderThanDays;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Result execute() throws Exception {
        long started = System.currentTimeMillis();
        // Example: with olderThanDays 30 the limit is 30 days before the start; with 0 the limit
        // is the start time itself, so every log dated earlier qualifies.
        Instant limit = Instant.ofEpochMilli(started).minus(Duration.ofDays(olderThanDays));
        LOGGER.info("Deleting logs older than {} days", olderThanDays);
        List<Issue> issues = new ArrayList<>();
        int deleted = 0;
        for (Log log : logFileService.list()) {
            // Checked before each log, so logs already deleted stay deleted when the task is
            // cancelled.
            if (cancellationToken.isCancelled()) {
                throw new CancelledException();
            }
            if (logFileService.getDate(log).isBefore(limit)) {
                try {
                    logFileService.delete(log.getId());
                    deleted++;
                } catch (IOException e) {
                    LOGGER.warn("Could not delete log {}", log.getFull().getName(), e);
                    issues.add(Issue.warning("log.could.not.delete.0", log.getFull().getName()));
                }
            }
        }
        LOGGER.info("Deleted {} logs", deleted);
        LogDeletionSuccess success = new LogDeletionSuccess();
        success.setStarted(started);
        success.setDuration(System.currentTimeMillis() - started);
        // The first flag is true only when at least one deletion failed.
        return new Result(!issues.isEmpty(), false, success, issues);
    }

    @Override
    public TaskStatusValue getStatus() {
        return new LogDeletionProgress();
    }
}

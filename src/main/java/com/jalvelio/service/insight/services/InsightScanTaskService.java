package com.jalvelio.service.insight.services;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Runs the insight scan task and keeps hold of it while it runs, so its status can be read
 * ("scans/task/running", "scans/task/status") and the scan stopped ("scans/task/stop") from
 * outside the task's thread. One insight scan runs at a time.
 */
@Service
public class InsightScanTaskService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsightScanTaskService.class);

    /**
     * Guards both fields below. They are set and cleared together, so a non-null results supplier
     * always means a token is registered too.
     */
    private final Object lock = new Object();
    private Supplier<InsightScanTaskResult> runningTaskResults;
    private CancellationToken runningTaskCancellationToken;

    /**
     * Runs the task on the calling thread and returns when it ends. While it runs, its results
     * supplier answers getTaskStatus and its token is the one stopTask cancels.
     *
     * @throws IllegalStateException when an insight scan is already running
     */
    public void runTask(Runnable task, Supplier<InsightScanTaskResult> resultsCallback, CancellationToken cancellationToken) {
        Preconditions.checkNotNull(task, "task");
        Preconditions.checkNotNull(resultsCallback, "resultsCallback");
        Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        synchronized (lock) {
            // Checking and registering under one lock stops two concurrent callers from both
            // passing. The second gets IllegalStateException and its task never starts.
            Preconditions.checkState(runningTaskResults == null, "An insight scan task is already running");
            runningTaskResults = resultsCallback;
            runningTaskCancellationToken = cancellationToken;
        }
        LOGGER.debug("Insight scan task started");
        // Registration happens before the try, so a rejected call never reaches the finally and
        // cannot clear the running task's fields.
        try {
            task.run();
        } finally {
            // Cleared in finally, so a task that throws still frees the slot for the next scan.
            synchronized (lock) {
                runningTaskResults = null;
                runningTaskCancellationToken = null;
            }
            LOGGER.debug("Insight scan task ended");
        }
    }

    /**
     * True from registration until the finally block clears it, which spans slightly more than
     * task.run itself.
     */
    public boolean isTaskRunning() {
        synchronized (lock) {
            return runningTaskResults != null;
        }
    }

    /**
     * The live result of the running task; empty when no insight scan runs.
     */
    public Optional<InsightScanTaskResult> getTaskStatus() {
        Supplier<InsightScanTaskResult> results;
        synchronized (lock) {
            results = runningTaskResults;
        }
        // The supplier is asked outside the lock, so a slow answer never holds up the task's end.
        return Optional.ofNullable(results).map(Supplier::get);
    }

    /**
     * Asks the running task to stop, on behalf of the user.
     *
     * @return false when no insight scan was running
     */
    public boolean stopTask() {
        synchronized (lock) {
            // The check and the cancel share the lock, so the token cannot be cleared between
            // them.
            if (runningTaskCancellationToken == null) {
                return false;
            }
            LOGGER.info("Insight scan task stop requested");
            runningTaskCancellationToken.cancel(CancellationSource.USER);
            return true;
        }
    }
}

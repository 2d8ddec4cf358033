package com.jalvelio.ui.update;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.update.Updates;
import com.jalvelio.ui.RestService;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Starts update checks and downloads on the service and holds the result of the last check, which
 * the check and install controllers share.
 */
public class UpdateModel {
    static final String CHECK_PATH = "update/check";
    private static final String DOWNLOAD_PATH = "update/download";
    private static final String TASK_STATUS_PATH = "tasks/{taskID}/status";
    private static final String TASK_RESULT_PATH = "tasks/{taskID}/result";
    /**
     * 1000 ms between status queries.
     */
    private static final long POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private final RestService restService;
    /**
     * Volatile, so a value set on one thread is seen by reads on another.
     */
    private volatile Updates updates;

    public UpdateModel(RestService restService) {
        this.restService = Preconditions.checkNotNull(restService, "restService");
    }

    /**
     * Queues an update check on the service. Runs a REST call: not on the UI thread.
     *
     * @return the ID of the check task
     */
    public String startCheck() {
        // Posts an empty body; the reply body is the task ID.
        return checkTaskId(restService.postForObject(CHECK_PATH, "", String.class));
    }

    /**
     * Queues the download of the newest update on the service, which installs it once downloaded.
     * Runs a REST call: not on the UI thread.
     *
     * @return the ID of the download task
     */
    public String startDownload() {
        return checkTaskId(restService.postForObject(DOWNLOAD_PATH, "", String.class));
    }

    /**
     * Waits until the task has completed, asking the service once a second, and returns its
     * result. Runs REST calls: not on the UI thread.
     *
     * @throws InterruptedException when the waiting thread is interrupted
     */
    public TaskResult awaitResult(String taskId) throws InterruptedException {
        Preconditions.checkNotNull(taskId, "taskId");
        while (true) {
            TaskStatus status = restService.getForObject(TASK_STATUS_PATH, TaskStatus.class, taskId);
            // A null status counts as not completed and is asked again after the pause.
            if (status != null && status.getType() == TaskStatusType.COMPLETED) {
                // The result is fetched only after the status says completed.
                TaskResult result = restService.getForObject(TASK_RESULT_PATH, TaskResult.class, taskId);
                if (result == null) {
                    throw new IllegalStateException("Task " + taskId + " completed without a result");
                }
                return result;
            }
            // An interrupt during the pause ends the wait with InterruptedException.
            Thread.sleep(POLL_INTERVAL_MILLIS);
        }
    }

    /**
     * @return what the last check found, if a check has finished
     */
    public Optional<Updates> getUpdates() {
        return Optional.ofNullable(updates);
    }

    public void setUpdates(Updates updates) {
        this.updates = updates;
    }

    private static String checkTaskId(String taskId) {
        // A null or empty reply is rejected. Surrounding whitespace is trimmed, for example "
        // 42\n" gives "42".
        if (Strings.isNullOrEmpty(taskId)) {
            throw new IllegalStateException("The service returned no task ID");
        }
        return taskId.trim();
    }
}

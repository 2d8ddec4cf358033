package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskErrorResult;

/**
 * Defines the view methods.
 * @param <P> the progress type
 * @param <S> the success type
 */
public interface TaskProgressView<P, S> {

    /**
     * Called when a task is started.
     * @param taskId the task ID
     */
    void started(String taskId);

    /**
     * Called to display the progress of the running task.
     * @param taskId the task ID
     * @param progress the task progress
     */
    void progress(String taskId, P progress);

    /**
     * Called when a task has completed successfully.
     * @param taskId the task ID
     * @param success the success data/result
     */
    void completed(String taskId, S success);

    /**
     * Called when a task has failed (but was not cancelled).
     * @param taskId the task ID
     * @param error the error data/result
     */
    void failed(String taskId, TaskErrorResult error);

    /**
     * Called when the task has been cancelled.
     * @param taskId the task ID
     */
    void cancelled(String taskId);

    /**
     * Called when querying the task status failed.
     * @param responseText the error message
     */
    void responseFailed(String responseText);

    /**
     * Called when the task status query returned the HTTP not found status code.
     * @param taskId the task ID
     */
    void missing(String taskId);
}

package com.jalvelio.dto.tasks;

import java.util.Objects;

/**
 * The outcome of a finished task: exactly one of success or error is set.
 */
public class TaskResult {
    private TaskSuccessResult success;
    private TaskErrorResult error;

    /**
     * @return the success result, or null when the task ended with an error
     */
    public TaskSuccessResult getSuccess() {
        return success;
    }

    /**
     * Setting one side does not clear the other; callers keep only one set.
     */
    public void setSuccess(TaskSuccessResult success) {
        this.success = success;
    }

    /**
     * @return the error result, or null when the task succeeded
     */
    public TaskErrorResult getError() {
        return error;
    }

    public void setError(TaskErrorResult error) {
        this.error = error;
    }

    /**
     * A task that was cancelled ends with an error carrying the {@link TaskErrorResult#CANCELLED}
     * exit code. Not a bean getter, so it is not written to JSON.
     */
    public boolean taskIsCancelled() {
        // Null-safe: a task that succeeded has no error and is never reported as cancelled.
        return error != null && error.getExitCode() == TaskErrorResult.CANCELLED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskResult that = (TaskResult) o;

        // Objects.equals lets either side be null.
        if (!Objects.equals(success, that.success)) return false;
        return Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        // A null side contributes 0 to the hash.
        int result = success != null ? success.hashCode() : 0;
        result = 31 * result + (error != null ? error.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Detail comes from each result's own toString.
        return "TaskResult{" +
                "success=" + success +
                ", error=" + error +
                '}';
    }
}

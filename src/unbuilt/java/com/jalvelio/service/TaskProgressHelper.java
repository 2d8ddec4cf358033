/*
 * Chooses the text, type and level shown for a task's progress from the retry state, an explicit
 * status message and the task's current stage. A retry in progress takes precedence and overrides
 * both the text and the level, so the two stay consistent.
 */
package com.jalvelio.service;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;

public class TaskProgressHelper {

    private final StringResource strRes;
    private final RetryStatus retryStatus;
    private final StatusText statusText;

    public TaskProgressHelper(StringResource strRes, RetryStatus retryStatus, StatusText statusText) {
        this.strRes = strRes;
        this.retryStatus = retryStatus;
        this.statusText = statusText;
    }

    /**
     * The text is chosen in a fixed order: the retry notice first, then any explicit message, then
     * the stage's own message.
     */
    public String getStatusText(TaskProgressStageInfo taskProgressStageInfo) {
        String message = statusText.get();

        if ( retryStatus.isRetrying() ) {
            // The delay is converted to whole seconds by truncation, so 2500 ms shows as 2 and
            // anything under 1000 ms shows as 0.
            return strRes.format( "ui.progress.retrying.0.seconds", (int) (retryStatus.getRetryDelayInMillis() / 1000.0) );
        } else if ( message != null ) {
            return message;
        } else {
            return taskProgressStageInfo.getStage().getMessage( strRes );
        }
    }

    /**
     * PENDING, BUSY and DONE map to queued, active and completed. Any other progress state throws
     * instead of guessing a type.
     */
    public TaskStatusType getStatusType(ProgressWithStatus<?> status) {
        switch (status.getStatus()) {
            case PENDING: return TaskStatusType.QUEUED;
            case BUSY: return TaskStatusType.ACTIVE;
            case DONE: return TaskStatusType.COMPLETED;
            default: throw new IllegalStateException("unknown progress status: " + status.getStatus());
        }
    }

    public StatusLevel getStatusTextLevel() {
        // The level is ERROR while retrying, matching the retry text that getStatusText returns in
        // that case.
        return retryStatus.isRetrying() ? StatusLevel.ERROR : statusText.getLevel();
    }
}

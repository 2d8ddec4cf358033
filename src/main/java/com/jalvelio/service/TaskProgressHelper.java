/*
 * Builds the text, type and level that the UI shows for a task's progress from a shared retry
 * status, a status text holder and the task's current stage. A pending retry overrides everything
 * else in both the text and its level.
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
   * Picks the first that applies: a retry message, then any explicit status text, then the stage's
   * own message. A 2500 ms retry delay gives 2500 / 1000.0 = 2.5, which the int cast truncates to
   * 2 seconds.
   */
  public String getStatusText(TaskProgressStageInfo taskProgressStageInfo) {
    String message = this.statusText.get();
    if (this.retryStatus.isRetrying()) {
      return this.strRes
          .format("ui.progress.retrying.0.seconds", (int) (this.retryStatus.getRetryDelayInMillis()
              / 1000.0));
    } else if (message != null) {
      return message;
    }

    return taskProgressStageInfo.getStage().getMessage(strRes);
  }

  /**
   * Maps PENDING to QUEUED, BUSY to ACTIVE and DONE to COMPLETED; any other progress status throws
   * IllegalStateException.
   */
  public TaskStatusType getStatusType(ProgressWithStatus<?> status) {
    switch (status.getStatus()) {
      case PENDING:
        return TaskStatusType.QUEUED;
      case BUSY:
        return TaskStatusType.ACTIVE;
      case DONE:
        return TaskStatusType.COMPLETED;
      default:
        throw new IllegalStateException("unknown progress status: " + status.getStatus());
    }
  }

  /**
   * Kept in step with getStatusText, so the retry message is always shown at ERROR level whatever
   * level the status text holds.
   */
  public StatusLevel getStatusTextLevel() {
    return retryStatus.isRetrying() ? StatusLevel.ERROR : statusText.getLevel();
  }
}

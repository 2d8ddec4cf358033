/*
 * Fixes TaskProgressView to compound progress and success-result types for the check-and-download
 * dialog.
 */
package com.jalvelio.ui.download;

import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.progress.TaskProgressView;

interface CheckAndDownloadProgressView extends TaskProgressView<TaskStatusCompoundProgress, TaskSuccessResult> {
}

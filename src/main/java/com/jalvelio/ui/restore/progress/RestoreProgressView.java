package com.jalvelio.ui.restore.progress;

import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

/**
 * View for restore operation progress.
 */
interface RestoreProgressView
    extends TaskProgressView<RestoreProgress, RestoreSuccess> {
}

/*
 * Binds the generic task progress view contract to backup progress and success types.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

interface BackupProgressView extends TaskProgressView<BackupProgress, BackupSuccess>{

}

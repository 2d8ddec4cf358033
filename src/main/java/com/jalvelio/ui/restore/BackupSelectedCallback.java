/*
 * Callback told which backup the user chose to restore from.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;

public interface BackupSelectedCallback {
    void backupSelected(BackupInfo backupInfo);
}

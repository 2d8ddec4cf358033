/*
 * Notified with the id of a manually started backup once it has been queued.
 */
package com.jalvelio.ui.backup.setup;

public interface BackupSetupEventCallback {
	void manualBackupStarted(String taskId);
}

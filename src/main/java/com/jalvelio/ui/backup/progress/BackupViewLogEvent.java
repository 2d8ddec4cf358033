/*
 * Log-view event tagged "Backup", forwarding its time and activation flag to ViewLogEvent.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.ui.log.ViewLogEvent;

public class BackupViewLogEvent extends ViewLogEvent {
	public BackupViewLogEvent(long time, boolean activationRequested) {
		super("Backup", time, activationRequested);
	}
}

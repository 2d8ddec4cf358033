/*
 * Log-view event set to the archive log type's prefix, passing time and activation flag through.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.dto.log.LogType;
import com.jalvelio.ui.log.ViewLogEvent;

public class ArchivingViewLogEvent extends ViewLogEvent {
	public ArchivingViewLogEvent(long time, boolean activationRequested) {
		super(LogType.ARCHIVE.getPrefix(), time, activationRequested);
	}
}

/*
 * Turns offline-writer events into restore warnings based on the writer's restore involvement.
 * VSS_WRE_IF_REPLACE_FAILS and VSS_WRE_ALWAYS add a warning naming the writer to the shared list.
 * Every other value is only logged at debug level, and offline components are ignored.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.vsstypes.VssWriterRestoreInvolvementType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStateOfflineEntityHandlerForRestore implements SystemStateOfflineEntityHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateOfflineEntityHandlerForRestore.class);
	/**
	 * List shared with the detector, which returns it in its result.
	 */
	private final List<Issue> issues;
	private final VssWriterRestoreInvolvementType restoreInvolvementType;

	SystemStateOfflineEntityHandlerForRestore(
		List<Issue> issues,
		VssWriterRestoreInvolvementType restoreInvolvementType) {
		this.issues = issues;
		this.restoreInvolvementType = restoreInvolvementType;
	}

	@Override
	public void offlineWriter(WriterPath writerPath, Iterable<ComponentPath> componentPaths) {
		switch (restoreInvolvementType) {
			case VSS_WRE_IF_REPLACE_FAILS:
			case VSS_WRE_ALWAYS:
				// The writer name fills the message parameter of the warning key.
				issues.add(Issue.warning("system.state.vss.writer.0.is.offline", writerPath.getName()));
				break;
			default:
				// Ignore other types of restoreInvolvementType
				LOGGER.debug(
					"System state writer {} is offline (restoreInvolvementType={})",
					writerPath.getName(),
					restoreInvolvementType
				);
		}
	}

	@Override
	public void offlineComponent(ComponentPath componentPath) {
		//ignore offline components when restoring
	}
}

/*
 * Builds user messages about one task from the display title fixed at construction. The cancelled
 * and removed messages come from StringResource keys with the title as argument {0}. The
 * illegal-control message is fixed English text built with String.format.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;

public class GenericTaskPageControllerTranslationProvider implements TaskPageControllerTranslationProvider {

	private final String taskDisplayTitle;
	private final StringResource stringResource;

	public GenericTaskPageControllerTranslationProvider(String taskDisplayTitle, StringResource stringResource) {
		this.taskDisplayTitle = taskDisplayTitle;
		this.stringResource = stringResource;
	}

	@Override
	public String getTaskCancelledMessage() {
		return stringResource.format("ui.task.progress.page.controller.task.0.cancelled", new Object[] { taskDisplayTitle });
	}

	@Override
	public String getTaskRemovedMessage() {
		return stringResource.format("ui.task.progress.page.controller.task.0.removed", new Object[] { taskDisplayTitle });
	}

	@Override
	public String getIllegalControlWhileTaskInProgressMessage() {
		// Not localized, unlike the two messages above.
		return String.format("Attempt to perform task '%s' while in progress", taskDisplayTitle);
	}

}

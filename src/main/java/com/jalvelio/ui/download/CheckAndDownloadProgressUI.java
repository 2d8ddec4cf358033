/*
 * Renders check-and-download progress inside a ProgressUiPanel and supplies AbstractProgressUI
 * with resource keys for titles and for the hide and cancel confirmation prompts. Each progress
 * update sets the master state to downloading and shows the sub-progress, the overall message and
 * the bytes reached so far. It also shows a speed computed by getSpeed from the overall position
 * and a tracker that lasts as long as this UI. On completion it clicks the panel's OK button
 * itself.
 */
package com.jalvelio.ui.download;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.ConfirmDialog;
import com.jalvelio.ui.progress.ProgressUiPanel;

public class CheckAndDownloadProgressUI extends AbstractProgressUI<TaskStatusCompoundProgress, TaskSuccessResult> {

	private final ByteSpeedFormatter byteSpeedFormatter;
	private final ProgressUiPanel progressUiPanel;
	private final ByteSizeFormatter byteSizeFormatter;
	private final ProgressTracker speedProgressTracker;

	CheckAndDownloadProgressUI(boolean allowHide, StringResource strRes, UiPreconditions uiPreconditions, ProgressUiPanel progressUiPanel,
			ElapsedTimeFormatters elapsedTimeFormatters, boolean cancelUpdatesMasterStatus, ByteSizeFormatter byteSizeFormatter) {
		super(allowHide, strRes, uiPreconditions, progressUiPanel, elapsedTimeFormatters,
				getHideDialogKeys(), getCancelDialogKeys(), cancelUpdatesMasterStatus);

		this.progressUiPanel = progressUiPanel;
		// Sizes and speeds share one formatter, derived with argument 1 from the injected
		// formatter.
		this.byteSizeFormatter = byteSizeFormatter.derive(1);
		this.byteSpeedFormatter = new ByteSpeedFormatter(this.byteSizeFormatter);
		// This tracker is passed to getSpeed on every update, so any state it keeps spans all
		// progress calls of this UI.
		speedProgressTracker = new ProgressTracker();
	}

	/**
	 * Each key group gives the title, message, confirm and abort texts, in that order.
	 */
	private static ConfirmDialog.MessageKeys getHideDialogKeys() {
		return ConfirmDialog.createMessageKeys(
				"ui.check.and.download.hideDialog.title",
				"ui.check.and.download.hideDialog.message",
				"ui.check.and.download.hideDialog.confirm",
				"ui.check.and.download.hideDialog.abort"
		);
	}

	private static ConfirmDialog.MessageKeys getCancelDialogKeys() {
		return ConfirmDialog.createMessageKeys(
				"ui.check.and.download.cancelDialog.title",
				"ui.check.and.download.cancelDialog.message",
				"ui.check.and.download.cancelDialog.confirm",
				"ui.check.and.download.cancelDialog.abort"
		);
	}

	@Override
	public String getTaskString() {
		return strRes.getString("ui.check.and.download.task.title");
	}

	@Override
	public UiText getTaskProgressTitleText() {
		return UiText.resource("ui.check.and.download.progress.title");
	}

	@Override
	public UiText getTaskNotFoundTitleText() {
		return UiText.resource("ui.check.and.download.task.not.found.title");
	}

	@Override
	public UiText getTaskCompletedTitleText() {
		return UiText.resource("ui.check.and.download.completed.title");
	}

	@Override
	public UiText getTaskCancelledTitleText() {
		return UiText.resource("ui.check.and.download.cancelled.title");
	}

	@Override
	public UiText getTaskFailedTitleText() {
		return UiText.resource("ui.check.and.download.failed.title");
	}

	@Override
	public void progress(TaskStatusCompoundProgress progress) {
		updateMasterStatus(State.DOWNLOADING, getProgressStatus(progress));
		updateProgress(progress.getSubProgress());
		updateStatus(progress.getAllProgress().getMessage());
		// Shows the overall position as a byte size, not the sub-progress position.
		updateSize(byteSizeFormatter.formatLong(progress.getAllProgress().getPosition()));
		double speed = getSpeed(progress.getAllProgress().getPosition(), speedProgressTracker);
		// The cast drops the fraction before formatting; for example, 1536.9 becomes 1536.
		updateSpeed(byteSpeedFormatter.formatLong((long) speed));
	}

	@Override
	public void completed(TaskSuccessResult success) {
		super.completed(success);
		progressUiPanel.getOkButton().doClick();		// confirm automatically on completion
	}

	@Override
	public void cancelled() {
		super.cancelled();
	}

	@Override
	public void failed() {
		super.failed();
	}

}

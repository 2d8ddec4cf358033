/*
 * Renders scan-analysis progress into the shared progress panel. Each progress update sets the
 * master status, switches the details link and speed display by stage, refreshes one bar per
 * active mount, and rewrites the total summary line. File speed during processing comes from a
 * lazily created tracker that is dropped on reset, while the summary's average speed is files
 * divided by whole elapsed seconds. Completion, failure and cancellation delegate to the base
 * class and then adjust the logs button and the details link. All text comes from resource keys.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.common.format.FileSpeedFormatter;
import com.jalvelio.dto.tasks.ScanAnalysisMountProgress;
import com.jalvelio.dto.tasks.ScanAnalysisProgress;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.ConfirmDialog;
import com.jalvelio.ui.progress.MountProgressUI;
import com.jalvelio.ui.progress.ProgressUiPanel;

import java.util.Comparator;
import java.util.List;

public class AnalysisProgressUi extends AbstractProgressUI<ScanAnalysisProgress, ScanAnalysisSuccess>
{
	private final ProgressUiPanel progressUiPanel;
	private final FileCountFormatter fileCountFormatter;
	private final FileSpeedFormatter fileSpeedFormatter;

	private ProgressTracker scanSpeedTracker;

	/**
	 * Created here, separately from the injected elapsed-time formatters, and used for both mount
	 * durations and total elapsed seconds.
	 */
	private final ElapsedTimeFormatter elapsedTimeFormatter;

	AnalysisProgressUi(
		boolean allowHide,
		StringResource strRes,
		UiPreconditions uiPreconditions,
		ProgressUiPanel progressUiPanel,
		ElapsedTimeFormatters elapsedTimeFormatters,
		FileCountFormatter fileCountFormatter,
		boolean cancelUpdatesMasterStatus,
		FileSpeedFormatter fileSpeedFormatter)
	{
		// The hide and cancel confirmation dialogs use the analysis-specific message keys built by
		// the two static helpers below.
		super(
			allowHide,
			strRes,
			uiPreconditions,
			progressUiPanel,
			elapsedTimeFormatters,
			getHideDialogKeys(), getCancelDialogKeys(), cancelUpdatesMasterStatus);
		this.progressUiPanel = progressUiPanel;
		this.fileCountFormatter = fileCountFormatter;
		this.fileSpeedFormatter = fileSpeedFormatter;

		this.elapsedTimeFormatter = new ElapsedTimeFormatter();
	}

	private static ConfirmDialog.MessageKeys getHideDialogKeys()
	{
		return ConfirmDialog.createMessageKeys(
			"ui.scan.analysis.hideDialog.title",
			"ui.scan.analysis.hideDialog.message",
			"ui.scan.analysis.hideDialog.confirm",
			"ui.scan.analysis.hideDialog.abort");
	}

	private static ConfirmDialog.MessageKeys getCancelDialogKeys()
	{
		return ConfirmDialog.createMessageKeys(
			"ui.scan.analysis.cancelDialog.title",
			"ui.scan.analysis.cancelDialog.message",
			"ui.scan.analysis.cancelDialog.confirm",
			"ui.scan.analysis.cancelDialog.abort");
	}

	@Override
	public String getTaskString()
	{
		return strRes.getString("ui.scan.analysis.title");
	}

	@Override
	public UiText getTaskProgressTitleText()
	{
		return UiText.resource("ui.scan.analysis.progress.title");
	}

	@Override
	public UiText getTaskNotFoundTitleText()
	{
		return UiText.resource("ui.scan.analysis.task.not.found.title");
	}

	@Override
	public UiText getTaskCompletedTitleText()
	{
		return UiText.resource("ui.scan.analysis.completed.title");
	}

	@Override
	public UiText getTaskCancelledTitleText()
	{
		return UiText.resource("ui.scan.analysis.cancelled.title");
	}

	@Override
	public UiText getTaskFailedTitleText()
	{
		return UiText.resource("ui.scan.analysis.failed.title");
	}

	@Override
	public void progress(ScanAnalysisProgress progress)
	{
		// The master status is set to preparing on every update; the processing and finalization
		// branches then overwrite it for their stages.
		updateMasterStatus(State.PREPARING, getProgressStatus(progress));

		long totalFilesProcessed = progress.getTotalFilesProcessed();

		TaskProgressStageInfo taskProgressStageInfo = progress.getTaskProgressStageInfo();

		TaskProgressStage progressStage = taskProgressStageInfo.getStage();
		switch (progressStage)
		{
			case PREPARING:
				setMoreDetailsLinkEnabled(false);
				break;

			// Only the processing stage shows the file count and speed, and only this stage
			// enables the details link.
			case PROCESSING:
				setMoreDetailsLinkEnabled(true);

				updateSizeText(UiText.resource("ui.progressuipanel.files"));
				updateSizeValue(UiText.literal(fileCountFormatter.format(totalFilesProcessed)));

				updateMasterStatus(State.SCANNING, MasterStatus.EMPTY);
				setSpeedLabelText(UiText.resource("ui.progressuipanel.scanning.speed"));
				updateSpeedText(getFileScanSpeedText(totalFilesProcessed));
				break;

			// Finalization replaces the preparing state while keeping the same progress-derived
			// status text.
			case FINALIZATION:
				updateMasterStatus(State.FINALIZATION, getProgressStatus(progress));
				break;

			default:
				break;
		}

		//Mount Progress, sorted by mount path so each bar keeps showing the same mount
		progress.getMountProgress().sort(Comparator.comparing(ScanAnalysisMountProgress::getMountPath));

		// index counts the active mounts shown so far and is also the next bar slot to fill.
		int index = 0;
		List<MountProgressUI> progressBars = getProgressBars();

		for (ScanAnalysisMountProgress mountProgress : progress.getMountProgress())
		{
			// Mounts that are not active take no bar, so the bars stay packed from the first slot.
			if (mountProgress.getStatus() != TaskStatusType.ACTIVE)
			{
				continue;
			}

			// When every existing bar is in use, one more is added before the slot is read.
			if (index == progressBars.size())
			{
				addProgressBar();
			}

			MountProgressUI progressBar = progressBars.get(index);

			String mountPath = mountProgress.getMountPath();
			long itemCount = mountProgress.getItemCount();
			// Milliseconds become whole seconds by integer division; for example 2750 ms shows as
			// 2 seconds.
			int duration_s = (int) mountProgress.getDurationMs() / 1000;
			String scanningText = strRes.format("ui.scan.analysis.count.0.1.2",
				new Object[]{mountPath, itemCount, elapsedTimeFormatter.format(duration_s)});
			// Mount bars carry only text, so both numeric progress arguments are zero.
			progressBar.setProgress(scanningText, 0, 0);
			progressBar.setVisible(true);

			++index;
		}

		// Bars beyond the active mounts are hidden rather than removed, so a later update can fill
		// them again and make them visible.
		for (int i = index; i < progressBars.size(); ++i)
		{
			hideProgressForMount(progressBars.get(i));
		}

		//Total Progress
		int scanElapsed_s = (int) progress.getScanningTimeElapsed() / 1000;
		long totalFilesScanned = totalFilesProcessed;
		// For example, 1200 files after 60 seconds gives 20 files per second; zero elapsed seconds
		// gives 0.
		long avgScanSpeed = avgScanSpeed(totalFilesScanned, scanElapsed_s);
		updateTotalScannedInfo(totalFilesProcessed, avgScanSpeed, scanElapsed_s);

		// The second argument is false while progress is running and true on completion.
		updateLogsButton(progress.isIssuesFound(), false);
	}

	private UiText getFileScanSpeedText(long fileCount)
	{
		// The tracker is fed only when the count is positive; a count of zero or less gives NaN,
		// which is shown as a dash.
		Double speed = getSpeed(fileCount, getScanSpeedTracker());
		if (Double.isNaN(speed))
		{
			return UiText.literal("-");
		}
		else
		{
			return UiText.resource("ui.backupprogressui.0.scanned.files.speed", decimalFormat.format(speed.longValue()));
		}
	}

	@Override
	protected double getSpeed(long dataSize, ProgressTracker tracker)
	{
		double speed = Double.NaN;
		if (dataSize > 0)
		{
			tracker.record(dataSize);
			speed = tracker.getSpeed();
		}
		return speed;
	}

	@Override
	public void reset()
	{
		super.reset();
		// Clearing the tracker makes the next processing update start a new one, so samples from
		// an earlier run are not reused.
		scanSpeedTracker = null;
	}

	@Override
	public void failed()
	{
		super.failed();

		setMoreDetailsLinkEnabled(false);
		progressUiPanel.getLogsButton().setVisible(false);

		progressUiPanel.getOkButton().setFocusPainted(true);
	}

	@Override
	public void completed(ScanAnalysisSuccess success)
	{
		super.completed(success);

		updateLogsButton(success.isIssuesFound(), true);
		doneTimeRemaining(strRes.getString("ui.scan.analysis.completed"));
	}

	@Override
	public void cancelled()
	{
		super.cancelled();
	}

	/**
	 * Created on first use by the processing stage and kept until reset clears it back to null.
	 */
	private ProgressTracker getScanSpeedTracker()
	{
		if (scanSpeedTracker == null)
		{
			scanSpeedTracker = new ProgressTracker();
		}
		return scanSpeedTracker;
	}

	private long avgScanSpeed(long totalFilesScanned, long elapsedTime_s)
	{
		// Integer division truncates, and a zero elapsed time returns 0 instead of dividing by
		// zero.
		return elapsedTime_s == 0 ? 0 : totalFilesScanned / elapsedTime_s;
	}

	private void updateTotalScannedInfo(long totalFilesScanned, long avgScanSpeed, int elapsedTime_s)
	{
		String details = strRes.format("ui.scan.analysis.details.0.1.2",
			new Object[]{totalFilesScanned,
			fileSpeedFormatter.format(avgScanSpeed),
			elapsedTimeFormatter.format(elapsedTime_s)});
		updateStatus(details);
	}
}

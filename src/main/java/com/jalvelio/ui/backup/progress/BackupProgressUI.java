/*
 * Renders backup task progress into a Swing progress panel, on top of AbstractProgressUI. Each
 * progress() call sums counters over every mount whose mount point does not end with "meta" and
 * stores the totals in fields. It then updates labels according to the task stage and fills one
 * bar for each active mount, ordered by mount point. completed(), cancelled() and failed() reuse
 * the stored totals to write the final status line. ProgressTracker instances are created lazily,
 * keep speed state between calls, and are cleared by reset() together with the totals and the
 * snapshot path.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.jalvelio.dto.tasks.BackupMountProgress;
import com.jalvelio.dto.tasks.BackupMountSuccess;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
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
import com.google.common.collect.Ordering;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.JTextField;

class BackupProgressUI extends AbstractProgressUI<BackupProgress, BackupSuccess> {

	/**
	 * Remote backups get their own set of hide-confirmation keys; all other backups use the plain
	 * hideDialog keys.
	 */
	private static ConfirmDialog.MessageKeys getHideDialogKeys(boolean remote) {
		if (remote) {
			return ConfirmDialog.createMessageKeys("ui.backup.hideDialogRemote.title", //
					"ui.backup.hideDialogRemote.message", //
					"ui.backup.hideDialogRemote.confirm", //
					"ui.backup.hideDialogRemote.abort");
		}
		return ConfirmDialog.createMessageKeys("ui.backup.hideDialog.title", //
				"ui.backup.hideDialog.message", //
				"ui.backup.hideDialog.confirm", //
				"ui.backup.hideDialog.abort");
	}

	private static ConfirmDialog.MessageKeys getCancelDialogKeys() {
		return ConfirmDialog.createMessageKeys("ui.backup.cancelDialog.title", //
				"ui.backup.cancelDialog.message", //
				"ui.backup.cancelDialog.confirm", //
				"ui.backup.cancelDialog.abort");
	}

	/**
	 * The tiny formatters are derived from the long ones with derive(1) and feed the compact size
	 * and speed fields, while the long formatters feed the status text and the detail labels.
	 */
	private final ByteSizeFormatter tinyByteSizeFormatter;
	private final ByteSizeFormatter longByteSizeFormatter;
	private final ByteSpeedFormatter tinyByteSpeedFormatter;
	private final ByteSpeedFormatter longByteSpeedFormatter;
	private final FileCountFormatter fileCountFormatter;

	/**
	 * Each tracker is created on first use by its getter and set to null in reset(), so a new run
	 * measures speed from scratch.
	 */
	private ProgressTracker processedTracker;
	private ProgressTracker sentTracker;
	private ProgressTracker scanSpeedTracker;

	/**
	 * These fields receive the sent size and sent speed text from updateSentInfo.
	 */
	private final JTextField detailSentSizeLabel = new JTextField();
	private final JTextField detailSentSpeedLabel = new JTextField();
	private String snapshotPath;
	/**
	 * These hold the latest totals from progress() or completed(), and completeDetailsLabels and
	 * failDetailsLabels read them.
	 */
	private long totalFileCount;
	private long sizeProcessed;
	private long remaining;
	/**
	 * retrying mirrors the latest progress update, and retriedRecently marks a retry window that
	 * has not yet been added to silentPeriod.
	 */
	private boolean retrying;
	private boolean remote;
	private boolean retriedRecently;

	/**
	 * silentPeriod holds the milliseconds spent retrying and is subtracted from elapsed time.
	 * timeStartedRetrying of 0 means no retry window is open, and currentTimeMs is the wall time
	 * at which the processed size last changed.
	 */
	private long silentPeriod;
	private long timeStartedRetrying;
	private long currentTimeMs;

	BackupProgressUI(boolean remote, boolean allowHide, StringResource strRes, UiPreconditions uiPreconditions, //
					 ByteSizeFormatter longByteSizeFormatter, ByteSpeedFormatter longByteSpeedFormatter, //
					 ProgressUiPanel progressUiPanel, ElapsedTimeFormatters elapsedTimeFormatters, //
					 FileCountFormatter fileCountFormatter) {
		super(allowHide, strRes, uiPreconditions, progressUiPanel, //
				elapsedTimeFormatters, getHideDialogKeys(remote), getCancelDialogKeys(), false);
		this.tinyByteSizeFormatter = longByteSizeFormatter.derive(1);
		this.longByteSizeFormatter = longByteSizeFormatter;
		this.tinyByteSpeedFormatter = longByteSpeedFormatter.derive(1);
		this.longByteSpeedFormatter = longByteSpeedFormatter;
		this.fileCountFormatter = fileCountFormatter;
		this.retrying = false;
		this.remote = remote;
	}

	/**
	 * Clears the per-run totals and trackers before the base reset, and restores the calculation
	 * labels used for the PREPARING stage.
	 */
	@Override
	public void reset() {
		totalFileCount = 0;
		sizeProcessed = 0;
		remaining = 0;
		silentPeriod = 0;
		processedTracker = null;
		sentTracker = null;
		scanSpeedTracker = null;
		snapshotPath = null;
		setCalculationText(TaskProgressStage.PREPARING);
		setMoreDetailsLinkEnabled(false);
		super.reset();
	}

	// Update the snapshotPath
	private void updateSnapshotPath(String snapshotPath) {
		this.snapshotPath = snapshotPath;
		if (snapshotPath != null) {
			setSpeedLabelText(UiText.resource("ui.progressuipanel.speed"));
		} else {
			setSpeedLabelText(UiText.resource("ui.progressuipanel.transfer.speed")); // Transfer speed
		}
	}

	// Get task progress title as UiText
	@Override
	public UiText getTaskProgressTitleText() {
		// snapshotPath is only set in the PROCESSING stage or on completion, so the plain backup
		// titles show until then.
		if (snapshotPath != null) {
			return UiText.resource("ui.snapshot.backup.progress.title"); // Snapshot Backup Progress
		} else {
			return UiText.resource("ui.backup.progress.title");
		}
	}

	@Override
	public UiText getTaskNotFoundTitleText() {
		if (snapshotPath != null) {
			return UiText.resource("ui.snapshot.backup.task.not.found.title"); // Snapshot Backup Task Not Found
		} else {
			return UiText.resource("ui.backup.task.not.found.title");
		}
	}

	@Override
	public UiText getTaskCompletedTitleText() {
		if (snapshotPath != null) {
			return UiText.resource("ui.snapshot.backup.completed.title"); // Snapshot Backup Completed
		} else {
			return UiText.resource("ui.backup.completed.title");
		}
	}

	@Override
	public UiText getTaskCancelledTitleText() {
		if (snapshotPath != null) {
			return UiText.resource("ui.snapshot.backup.cancelled.title"); // Snapshot Backup Cancelled
		} else {
			return UiText.resource("ui.backup.cancelled.title");
		}
	}

	@Override
	public UiText getTaskFailedTitleText() {
		if (snapshotPath != null) {
			return UiText.resource("ui.snapshot.backup.failed.title"); // Snapshot Backup Failed
		} else {
			return UiText.resource("ui.backup.failed.title");
		}
	}

	private void setCalculationText(TaskProgressStage stage) {
		String speedKey = "ui.progressuipanel.calculation.speed";
		// ESTIMATION falls through into default, which only breaks, so ESTIMATION is the only
		// stage that changes the speed key.
		switch (stage) {
			case ESTIMATION:  // Gathering Speed
				speedKey = "ui.progressuipanel.gathering.speed";
			default:
				break;
		}
		setSpeedLabelText(UiText.resource(speedKey));
		updateSizeText(UiText.resource("ui.progressuipanel.scanned"));
	}

	@Override
	public void progress(BackupProgress progress) {
		updateThrottle(progress.getThrottle());
		long totalProcessSize = 0;
		long itemProcessCount = 0;
		long processedSize = 0;
		long sentSize = 0;
		long totalFileCount = 0;
		long totalAdded = 0;
		long totalRemoved = 0;
		long totalChanged = 0;
		long totalScanned = 0;
		for (BackupMountProgress mount : progress.getMounts()) {
			// Mounts whose mount point ends with "meta" are left out of every total, but they can
			// still get a progress bar in the loop below.
			if (mount.getMountPoint().endsWith("meta")) {
				continue;
			}
			totalProcessSize += mount.getTotalProcessSize();
			totalFileCount += mount.getTotalItemProcessCount();
			processedSize += mount.getCurrentProcessedPosition();
			sentSize += mount.getPayloadPosition();
			itemProcessCount += mount.getCurrentProcessedItemCount();
			// totalScanned adds every category from getMountItemCount, while changeCount below
			// only adds added, changed and removed items.
			totalScanned += getMountItemCount(mount);

			totalAdded += mount.getAddedItemCount();
			totalRemoved += mount.getRemovedItemCount();
			totalChanged += mount.getChangedItemCount();
		}

		long changeCount = totalAdded + totalChanged + totalRemoved;

		this.totalFileCount = totalFileCount;
		// Example: 120 files in total with 45 processed leaves 75 remaining.
		this.remaining = totalFileCount - itemProcessCount;

		this.retrying = progress.isRetrying();

		updateLogsButton(progress.isIssuesFound(), false);

		TaskProgressStageInfo taskProgressStageInfo = progress.getTaskProgressStageInfo();
		long stageStartTime = taskProgressStageInfo.getStartedTime();

		// calculateElapsedTime compares against the previous this.sizeProcessed, so it must run
		// before the next line overwrites that field. It also relies on this.retrying, which is
		// set just above.
		long timeElapsed = calculateElapsedTime(stageStartTime, processedSize);
		this.sizeProcessed = processedSize;

		// The stage is reset to EMPTY on every call, and only the FINALIZATION case below replaces
		// it.
		updateMasterStatus(State.EMPTY, getProgressStatus(progress));

		TaskProgressStage progressStage = taskProgressStageInfo.getStage();

		switch (progressStage) {
		case PREPARING:
			setMoreDetailsLinkEnabled(false);
			break;

		case ESTIMATION:
			setMoreDetailsLinkEnabled(true);
			setCalculationText(TaskProgressStage.ESTIMATION);
            // The variable stays in scope for the later cases, which is why REQUEST_MISSING
            // assigns it rather than declaring it.
            String statusMessageKey = "ui.backupprogressui.scanned.0.files.1.size";
			updateSizeText(UiText.resource("ui.backupprogressui.scanned"));
			updateSizeValue(UiText.literal(fileCountFormatter.format(totalScanned)));
			setSpeedLabelText(UiText.resource("ui.progressuipanel.scanning.speed"));
			updateSpeedText(getFileScanSpeedText(totalScanned));
			updateStatus(strRes.format(statusMessageKey, changeCount, longByteSizeFormatter.format(totalProcessSize)));
			break;
			
		case HASHING:
			setMoreDetailsLinkEnabled(true);
			setCalculationText(TaskProgressStage.HASHING);
			updateHashingProcessedInfo(itemProcessCount, totalFileCount, processedSize, totalProcessSize, timeElapsed);
			break;

		case PROCESSING:
			setMoreDetailsLinkEnabled(true);
			// updateSentInfo runs after updateTransmitProcessedInfo and overwrites the compact
			// size and speed fields, so the panel shows sent bytes, not processed bytes.
			updateSnapshotPath(progress.getSnapshotPath());
			setSpeedLabelText(UiText.resource("ui.progressuipanel.transfer.speed"));
			updateSizeText(UiText.resource("ui.progressuipanel.sent"));
			updateTransmitProcessedInfo(itemProcessCount, totalFileCount, processedSize, totalProcessSize, timeElapsed);
			updateSentInfo(sentSize);
			break;

		case REQUEST_MISSING:
			statusMessageKey = "ui.backupprogressui.request.missing";
			updateStatus(strRes.getString(statusMessageKey));
			updateUnknownTimeRemaining();
			break;

		case FINALIZATION:
			setMoreDetailsLinkEnabled(true);
			updateMasterStatus(
					State.FINALIZATION,
					getProgressStatus(progress));
			break;
		}

		// The sorted copy orders mounts by mount point so each bar keeps the same position between
		// updates.
		List<BackupMountProgress> ordered = Ordering.natural()
												.onResultOf((BackupMountProgress mountProgress) -> mountProgress.getMountPoint())
												.sortedCopy(progress.getMounts());

		int index = 0;
		List<MountProgressUI> progressBars = getProgressBars();

		for (BackupMountProgress mount : ordered) {
			if (mount.getStatus() != TaskStatusType.ACTIVE) {
				continue;
			}

			// A bar is added only when the index reaches the list size, and the get below needs
			// the list to have grown by one.
			if (index == progressBars.size()) {
				addProgressBar();
			}

			MountProgressUI ui = progressBars.get(index);

			ActivityInfo activityInfo = mount.getActivity();
			// Activity info, when present, takes precedence over the scanning and current-file
			// displays.
			if (activityInfo != null) {
				ui.setProgress(activityInfo.getMessage(), activityInfo.getPosition(), activityInfo.getTotal());
				ui.setVisible(true);
				++index;
				continue;
			}

			// A mount still scanning in ESTIMATION shows its item count with a 0 of 0 bar. If
			// neither branch applies, the bar keeps its previous content but stays visible.
			if (mount.getCurrentSize() == 0 && progressStage.equals(TaskProgressStage.ESTIMATION)) {  // mount is scanning

				int count = getMountItemCount(mount);
				String message = MessageFormat.format(strRes.getString("ui.backup.scanned.count"), //
						decimalFormat.format(count), mount.getMountPoint());
				ui.setProgress(message, 0, 0);

			} else if (mount.getCurrentName() != null) {

				ui.setProgress(MessageFormat.format("{0} ({1})", mount.getMountPoint(), mount.getCurrentName()), //
						mount.getCurrentPosition(), mount.getCurrentSize());
			}

			ui.setVisible(true);

			++index;
		}

		// Bars beyond the active mount count are hidden. For example, with 3 bars and 2 active
		// mounts, only the bar at index 2 is hidden.
		for (int i = index; i < progressBars.size(); ++i) {
			hideProgressForMount(progressBars.get(i));
		}
	}

	/**
	 * Elapsed time freezes while the processed size does not change, because currentTimeMs only
	 * advances on a change. A retry window is closed on the first later call whose size differs.
	 * Example: the stage starts at 10,000, retrying runs from 20,000 to 25,000 so silentPeriod
	 * becomes 5,000, and at 30,000 the result is 30,000 - (10,000 + 5,000) = 15,000.
	 */
	private long calculateElapsedTime(long timeStarted, long updatedSizeProcessed) {
		if (retrying) {
			if (timeStartedRetrying == 0) {
				timeStartedRetrying = System.currentTimeMillis();
			}
			retriedRecently = true;
		} else {
			if (sizeProcessed != updatedSizeProcessed) {
				if (retriedRecently) {
					retriedRecently = false;
					silentPeriod += System.currentTimeMillis() - timeStartedRetrying;
					timeStartedRetrying = 0;
					currentTimeMs = System.currentTimeMillis();
				} else {
					currentTimeMs = System.currentTimeMillis();
				}
			}
		}

		return currentTimeMs - (timeStarted + silentPeriod);
	}

	/**
	 * A NaN speed from the tracker is shown as "-".
	 */
	private UiText getFileScanSpeedText(long totalFileCount) {
		Double speed = getSpeed(totalFileCount, getScanSpeedTracker());
		if (Double.isNaN(speed)) {
			return UiText.literal("-");
		}
		return UiText.resource("ui.backupprogressui.0.scanned.files.speed", decimalFormat.format(speed.longValue()));
	}

	/**
	 * Every counted category is summed, including missing and error items, into an int.
	 */
	private int getMountItemCount(BackupMountProgress mount) {
		return mount.getAddedItemCount() //
				+ mount.getAddedLinkCount() //
				+ mount.getChangedItemCount() //
				+ mount.getChangedLinkCount() //
				+ mount.getMetaChangedItemCount() //
				+ mount.getMetaChangedLinkCount() //
				+ mount.getUnchangedItemCount() //
				+ mount.getUnchangedLinkCount() //
				+ mount.getRemovedItemCount() //
				+ mount.getRemovedLinkCount() //
				+ mount.getMissingItemCount()  //
				+ mount.getErrorItemCount() //
				+ mount.getErrorLinkCount() //
				;
	}

	@Override
	protected MasterStatus getProgressStatus(BackupProgress progress) {
		// With no stages the status string is formatted on its own. While retrying it is shown raw
		// at ERROR level. Otherwise it is prefixed with the current and total stage counts.
		if (progress.getTotalStageCount() == 0) {
			return MasterStatus.of(progress.getStatusLevel(), strRes.format(progress.getStatusString()));
		}

		if (progress.isRetrying()) {
			return MasterStatus.of(StatusLevel.ERROR, progress.getStatusString());
		}

		return MasterStatus.of(progress.getStatusLevel(), //
				strRes.format("ui.progress.stage.count", //
						progress.getTaskProgressStageInfo().getCurrentStageCount(), //
						progress.getTotalStageCount(), //
						progress.getStatusString()));
	}

	private void updateHashingProcessedInfo(long fileCount, long totalFileCount, long processedSize,
										long totalProcessedSize, double timeElapsed) {
		updateProcessedSpeedInfo(processedSize, totalProcessedSize, timeElapsed);

		// fileCount + 1 shows the file currently being hashed. For example, 9 finished files
		// display as "10 of" the total.
		updateStatus(strRes.format("ui.backupprogressui.hashed.0.files.of.1.size.2.3", //
				decimalFormat.format(fileCount + 1), decimalFormat.format(totalFileCount), //
				longByteSizeFormatter.format(processedSize), longByteSizeFormatter.format(totalProcessedSize)));
	}

	private void updateTransmitProcessedInfo(long fileCount, long totalFileCount, long processedSize,
											 long totalProcessedSize, double timeElapsed) {
		// The fifth argument comes from updateProcessedSpeedInfo, which also updates the compact
		// speed, size and time-remaining fields as a side effect.
		updateStatus(strRes.format("ui.backupprogressui.proccess.0.files.of.1.size.2.3.at.disk.4", //
				decimalFormat.format(fileCount + 1), decimalFormat.format(totalFileCount), //
				longByteSizeFormatter.format(processedSize), longByteSizeFormatter.format(totalProcessedSize),
				updateProcessedSpeedInfo(processedSize, totalProcessedSize, timeElapsed)));
	}

	private static double nanToZero(double value) {
		return Double.isNaN(value) ? 0 : value;
	}

	/**
	 * The tracker speed drives the displayed speed, while the time estimate uses the average since
	 * the stage start. Example: 50,000,000 bytes over 20,000 ms gives 2,500,000 bytes per second.
	 * No estimate is made when timeElapsed is not positive, and while retrying the remaining time
	 * is shown as unknown.
	 */
	private String updateProcessedSpeedInfo(long processedSize, long totalProcessedSize, double timeElapsed) {
		double processedSpeed = nanToZero(getSpeed(processedSize, getProcessedTracker()));

		updateSpeed(tinyByteSpeedFormatter.formatLong((long) processedSpeed));

		String processedSpeedText = longByteSpeedFormatter.format((long) processedSpeed);

		updateSize(tinyByteSizeFormatter.formatLong(processedSize));

		if (timeElapsed > 0) {
			double speed = processedSize / (timeElapsed / 1000);
			if (retrying) {
				updateUnknownTimeRemaining();
			} else {
				updateTimeRemaining(totalProcessedSize, processedSize, speed);
			}
		}

		return processedSpeedText;
	}

	private ProgressTracker getProcessedTracker() {
		if (processedTracker == null) {
			processedTracker = new ProgressTracker();
		}
		return processedTracker;
	}

	private ProgressTracker getScanSpeedTracker() {
		if (scanSpeedTracker == null) {
			scanSpeedTracker = new ProgressTracker();
		}
		return scanSpeedTracker;
	}

	/**
	 * Writes the summary using the totals stored by completed().
	 */
	private void completeDetailsLabels() {
		updateStatus(strRes.format("ui.backupprogressui.proccess.0.files.1", //
				decimalFormat.format(totalFileCount), longByteSizeFormatter.format(sizeProcessed)));
	}

	/**
	 * Example: 120 total files with 75 remaining reports 45 processed.
	 */
	private void failDetailsLabels() {
		updateStatus(strRes.format("ui.backupprogressui.proccess.0.files.1.2.remaining", //
				decimalFormat.format(totalFileCount - remaining), //
				longByteSizeFormatter.format(sizeProcessed), decimalFormat.format(remaining)));
	}

	private ProgressTracker getSentTracker() {
		if (sentTracker == null) {
			sentTracker = new ProgressTracker();
		}
		return sentTracker;
	}

	/**
	 * A NaN speed becomes the unknown-speed text in the detail label, but the compact field
	 * receives (long) NaN, which Java converts to 0.
	 */
	private void updateSentInfo(long sentSize) {
		double sentSpeed = getSpeed(sentSize, getSentTracker());
		String sentSizeText = longByteSizeFormatter.format(sentSize);
		String sentSpeedText;
		if (Double.isNaN(sentSpeed)) {
			sentSpeedText = strRes.getString("ui.text.unknown.speed");
		} else {
			sentSpeedText = longByteSpeedFormatter.format((long) sentSpeed);
		}

		detailSentSizeLabel.setText(sentSizeText);
		detailSentSpeedLabel.setText(sentSpeedText);


		updateSize(tinyByteSizeFormatter.formatLong(sentSize));
		updateSpeed(tinyByteSpeedFormatter.formatLong((long)sentSpeed));
	}

	@Override
	public void completed(BackupSuccess success) {

		long totalFileCount = 0;
		long processedSize = 0;
		long fileCount = 0;
		long payloadSize = 0;
		// Only mount results recorded under the PROCESSING stage are counted, and the summed file
		// categories leave out removed and missing items.
		for (BackupMountSuccess mount : success.getMounts().get(TaskProgressStage.PROCESSING)) {
			totalFileCount += mount.getItemProcessCount();
			processedSize += mount.getTotalProcessSize();
			fileCount += mount.getAddedItemCount() //
					+ mount.getAddedLinkCount() //
					+ mount.getChangedItemCount() //
					+ mount.getChangedLinkCount() //
					+ mount.getMetaChangedItemCount() //
					+ mount.getMetaChangedLinkCount() //
					+ mount.getUnchangedItemCount() //
					+ mount.getUnchangedLinkCount() //
					+ mount.getErrorItemCount() //
					+ mount.getErrorLinkCount() //
					;
			payloadSize += mount.getPayloadSize();
		}

		this.sizeProcessed = processedSize;
		this.totalFileCount = totalFileCount;
		// remaining here is the counted categories minus the processed items, which differs from
		// the meaning used in progress().
		this.remaining = fileCount - totalFileCount;

		updateSnapshotPath(success.getSnapshotPath());
		updateLogsButton(success.isIssuesFound(), true);

		setSpeedLabelText(UiText.resource("ui.progressuipanel.transfer.speed"));
		updateSizeText(UiText.resource("ui.progressuipanel.sent"));
		updateSentInfo(payloadSize);
		completeDetailsLabels();

		// The fields and labels are filled before the base completion runs.
		super.completed(success);
	}

	@Override
	public void cancelled() {
		// The summary uses the totals from the last progress update.
		failDetailsLabels();
		super.cancelled();
	}

	@Override
	protected void updateCancelledMasterStatus() {
		updateMasterStatus(State.CANCELLED,
				MasterStatus.of(StatusLevel.ERROR, strRes.getString("backup.cancelled")));
	}

	@Override
	public void failed() {
		failDetailsLabels();
		super.failed();
	}

	@Override
	protected void updateFailedMasterStatus() {
		// A failure that arrives while cancelling is reported as a cancellation.
		if (state == State.CANCELLING) {
			updateMasterStatus(State.CANCELLED,
					MasterStatus.of(StatusLevel.ERROR, strRes.getString("backup.cancelled")));
		} else {
			updateMasterStatus(State.FAILED,
					MasterStatus.of(StatusLevel.ERROR, strRes.getString("backup.failed")));
		}
	}

	@Override
	public String getTaskString() {
		return strRes.getString("backup");
	}

	@Override
	public void hideSettings() {
		// Remote backups ask for confirmation through confirmHide instead of the base
		// hideSettings.
		if (remote) {
			super.confirmHide();
		} else {
			super.hideSettings();
		}
	}
}

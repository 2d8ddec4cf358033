/*
 * Drives a Swing progress view for a long-running task through its whole lifecycle. init wires the
 * hide, cancel, OK and logs buttons of a ProgressUiPanel to a ProgressUICallback. After that,
 * progress, completed, cancelled and failed update the master status line, the buttons and the
 * per-mount progress bars. The master status follows the State enum, and once CANCELLING is set
 * only COMPLETED, CANCELLED or FAILED may replace it. Time remaining is worked out from total,
 * position and speed, and the moment the estimate first reached zero is kept so that overrun time
 * can be shown. getContent needs init to have run first, and init and the dialog helpers check
 * that they run on the UI thread.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.CoarseElapsedTimeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.LongUnit;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply getTaskString and may override getProgressStatus, updateCancelledMasterStatus,
 * updateFailedMasterStatus and hideProgressForMount to change what is shown.
 */
public abstract class AbstractProgressUI<P extends TaskStatusValue, S extends TaskSuccessResult>
		implements ProgressDialog.ContentView<P, S> {

	protected static final String SINGLE_SPACE = " ";

	/**
	 * Default-locale number format, used only for the count part of the time remaining text.
	 */
	protected final DecimalFormat decimalFormat = new DecimalFormat();

	private final boolean allowHide;
	protected final StringResource strRes;
	private final UiPreconditions uiPreconditions;
	private final ProgressUiPanel progressUiPanel;
	private final ElapsedTimeFormatters elapsedTimeFormatters;
	private final ConfirmDialog.MessageKeys hideDialogKeys;
	private final ConfirmDialog.MessageKeys cancelDialogKeys;
	/**
	 * When true, confirming a cancel sets CANCELLING at once, so later progress updates cannot
	 * overwrite the status until a terminal state arrives.
	 */
	private final boolean cancelUpdatesMasterStatus;
	/**
	 * Set at the end of init; before that getContent throws IllegalStateException.
	 */
	private boolean initialized;
	private ProgressUICallback callback;
	private ConfirmDialog confirmHideDialog;
	private ConfirmDialog confirmCancelDialog;
	private final JButton okButton;
	private final JButton hideButton;
	private final JButton cancelButton;
	private final JButton logsButton;

	/**
	 * Wall-clock millis when the estimate first dropped to zero or below; emptied when a positive
	 * estimate returns and on reset.
	 */
	private Optional<Long> timeOverflow;

	/**
	 * Phases shown in the master status, each with a level and a text resolved through strRes.
	 * PROCESSING and TRANSMITTING share one resource key, and only CANCELLED and FAILED use the
	 * ERROR level.
	 */
	protected static enum State {
		EMPTY(StatusLevel.INFO, UiText.literal("")),
		PREPARING(StatusLevel.INFO, UiText.resource("ui.progress.preparing")),
		ESTIMATING(StatusLevel.INFO, UiText.resource("ui.progress.estimating")),
		HASHING(StatusLevel.INFO, UiText.resource("ui.progress.hashing")),
		DOWNLOADING(StatusLevel.INFO, UiText.resource("ui.progress.downloading")),
		PROCESSING(StatusLevel.INFO, UiText.resource("ui.progress.transmitting")),
		REQUEST_MISSING(StatusLevel.INFO, UiText.resource("ui.progress.request.missing")),
		TRANSMITTING(StatusLevel.INFO, UiText.resource("ui.progress.transmitting")),
		SCANNING(StatusLevel.INFO, UiText.resource("ui.progress.scanning")),
		FINALIZATION(StatusLevel.INFO, UiText.resource("ui.progress.finalization")),
		COMPLETED(StatusLevel.INFO, UiText.resource("ui.progress.completed")),
		CANCELLING(StatusLevel.INFO, UiText.resource("ui.progress.cancelling")),
		CANCELLED(StatusLevel.ERROR, UiText.resource("ui.progress.cancelled")),
		FAILED(StatusLevel.ERROR, UiText.resource("ui.progress.failed"));

		private final StatusLevel level;
		private final UiText text;

		private State(final StatusLevel level, final UiText text) {
			this.level = level;
			this.text = text;
		}

		StatusLevel getLevel() {
			return level;
		}

		public UiText getText() {
			return text;
		}
	};

	/**
	 * Starts as PREPARING, the same state that reset restores.
	 */
	protected State state = State.PREPARING;

	public AbstractProgressUI(final boolean allowHide, final StringResource strRes, final UiPreconditions uiPreconditions,
			final ProgressUiPanel progressUiPanel, final ElapsedTimeFormatters elapsedTimeFormatters,
			final ConfirmDialog.MessageKeys hideDialogKeys, final ConfirmDialog.MessageKeys cancelDialogKeys,
			final boolean cancelUpdatesMasterStatus) {
		this.allowHide = allowHide;
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
		this.progressUiPanel = progressUiPanel;
		this.elapsedTimeFormatters = elapsedTimeFormatters;
		this.hideDialogKeys = hideDialogKeys;
		this.cancelDialogKeys = cancelDialogKeys;
		this.cancelUpdatesMasterStatus = cancelUpdatesMasterStatus;
		progressUiPanel.getPanel();
		logsButton = progressUiPanel.getLogsButton();
		okButton = progressUiPanel.getOkButton();
		hideButton = progressUiPanel.getHideButton();
		cancelButton = progressUiPanel.getCancelButton();
		timeOverflow = Optional.empty();
	}

	@Override
	public JButton getDefaultButton() {
		// reset gives focus to this same button.
		return allowHide ? hideButton : cancelButton;
	}

	@Override
	public void init(final ProgressUICallback callback) {
		uiPreconditions.checkUiThread();
		this.callback = callback;
		// Each call adds another listener to every button, so a second init would fire each action
		// twice.
		build(callback);
		initialized = true;
	}

	private void build(final ProgressUICallback callback) {
		// Hides at once, without the confirmation that confirmHide asks for.
		hideButton.addActionListener(e -> hideSettings());
		cancelButton.addActionListener(e -> confirmCancel(callback));
		okButton.addActionListener(e -> callback.ok());
		logsButton.addActionListener(e -> callback.viewLogs());
	}

	public void hideSettings() {
		callback.hide();
	}

	/**
	 * Hides the speed and size blocks of the progress panel.
	 */
	public void hideSpeedandSizeBlocks() {
		progressUiPanel.hideSpeedandSizeBlocks();
	}

	@Override
	public void confirmHide() {
		uiPreconditions.checkUiThread();
		// Before init, callback is null and nothing is shown.
		if (null != callback && showConfirmHideDialog())
			callback.hide();
	}

	private void confirmCancel(final ProgressUICallback callback) {
		// The cancel button is disabled before callback.cancel so it cannot prompt again while
		// cancelling; reset enables it again.
		if (null != callback && showConfirmCancelDialog()) {
			if (cancelUpdatesMasterStatus) {
				updateMasterStatus(State.CANCELLING);
			}
			cancelButton.setEnabled(false);
			callback.cancel();
		}
	}

	private boolean showConfirmHideDialog() {
		uiPreconditions.checkUiThread();
		// Closes any open hide or cancel prompt first, so the two never stack.
		hideConfirmationDialogs();
		// The parent window comes from getContent, so this needs init to have run.
		confirmHideDialog = new ConfirmDialog(SwingUtilities.windowForComponent(getContent()), hideDialogKeys, strRes,
				uiPreconditions);
		return confirmHideDialog.show();
	}

	private boolean showConfirmCancelDialog() {
		uiPreconditions.checkUiThread();
		hideConfirmationDialogs();
		confirmCancelDialog = new ConfirmDialog(SwingUtilities.windowForComponent(getContent()), cancelDialogKeys,
				strRes, uiPreconditions);
		return confirmCancelDialog.show();
	}

	private void hideConfirmationDialogs() {
		uiPreconditions.checkUiThread();
		if (null != confirmHideDialog) {
			confirmHideDialog.hide();
			confirmHideDialog = null;
		}
		if (null != confirmCancelDialog) {
			confirmCancelDialog.hide();
			confirmCancelDialog = null;
		}
	}

	protected void updateLogsButton(final boolean issuesFound, final boolean completed) {
		// Visible only when there are issues, and clickable only once completed. For example,
		// issues found while still running gives a visible but disabled button.
		if (issuesFound) {
			logsButton.setVisible(true);
			logsButton.setEnabled(completed);
		} else {
			logsButton.setVisible(false);
			logsButton.setEnabled(false);
		}
	}

	protected void updateLogsButton(final long issueCount, final boolean completed) {
		// A count of zero or below hides the button.
		updateLogsButton(issueCount > 0, completed);
	}

	@Override
	public JComponent getContent() {
		Preconditions.checkState(initialized, "not yet initialized");
		return progressUiPanel.getPanel();
	}

	private void hideProgressForMounts() {
		for (final MountProgressUI ui : progressUiPanel.getProgressBars()) {
			hideProgressForMount(ui);
		}
	}

	/**
	 * Each bar is hidden and reset to a blank message at 0 of 100.
	 */
	protected void hideProgressForMount(final MountProgressUI ui) {
		ui.setVisible(false);
		ui.setProgress(SINGLE_SPACE, 0, 100);
	}

	private void updateMasterStatus(final State state) {
		updateMasterStatus(state, MasterStatus.EMPTY);
	}

	/**
	 * While CANCELLING, any non-terminal state is dropped. For example, a PROCESSING update from
	 * progress after cancel was confirmed leaves the cancelling text in place. A custom status
	 * replaces the state's text and level, but the state is still recorded.
	 */
	protected void updateMasterStatus(final State state, final MasterStatus custom) {
		if (this.state == State.CANCELLING) {
			switch (state) {

			case COMPLETED:
			case CANCELLED:
			case FAILED:
				break;

			default:
				return;
			}
		}
		this.state = state;
		// Identity check against the sentinel. MasterStatus.of returns EMPTY for null or empty
		// text, so blank custom text falls back to the state's own text.
		if (custom == MasterStatus.EMPTY) {
			progressUiPanel.setStatus(state.getText().toText(strRes), state.getLevel());
		} else {
			progressUiPanel.setStatus(custom.getText(), custom.getLevel());
		}
	}

	@Override
	public void reset() {
		okButton.setVisible(false);
		hideButton.setVisible(allowHide); // make sure it's visible if registered as closeable
		cancelButton.setEnabled(true);
		cancelButton.setVisible(true);
		logsButton.setVisible(false);
		logsButton.setEnabled(false);
		// Drops the overrun start from an earlier run so it is not counted again.
		timeOverflow = Optional.empty();
		state = State.PREPARING;
		// Set directly rather than through updateMasterStatus, so a leftover CANCELLING state
		// cannot block it.
		progressUiPanel.setStatus(strRes.getString("ui.progress.preparing"), StatusLevel.INFO);
		hideProgressForMounts();
		progressUiPanel.reset();
		if (allowHide)
			hideButton.grabFocus();
		else
			cancelButton.grabFocus();
	}

	protected MasterStatus getProgressStatus(final P progress) {
		// If the progress has an empty status string, this yields EMPTY and the PROCESSING text is
		// shown instead.
		return MasterStatus.of(progress.getStatusLevel(), progress.getStatusString());
	}

	@Override
	public void progress(final P progress) {
		updateMasterStatus(State.PROCESSING, getProgressStatus(progress));
		setMoreDetailsLinkEnabled(true);
	}

	@Override
	public void completed(final S success) {
		completed(success, MasterStatus.EMPTY);
	}

	public void completed(final S success, final MasterStatus custom) {
		okButton.setVisible(true);
		hideButton.setVisible(false);
		cancelButton.setVisible(false);
		// The task has ended, so any open hide or cancel prompt is closed.
		hideConfirmationDialogs();
		okButton.grabFocus();
		// Accepted even from CANCELLING, because COMPLETED is terminal.
		updateMasterStatus(State.COMPLETED, custom);
		progressUiPanel.setThrottleEnabled(false);
		hideProgressForMounts();
		// The duration is taken as milliseconds and shown as the elapsed time in the completion
		// message.
		doneTimeRemaining(success.getDuration());
	}

	@Override
	public void cancelled() {
		progressUiPanel.setThrottleEnabled(false);
		hideProgressForMounts();
		// Blank message at 1 of 1, so the bar shows full without any time text.
		doneTimeRemaining();
		updateButtons();
		updateCancelledMasterStatus();
	}

	protected void updateCancelledMasterStatus() {
		updateMasterStatus(State.CANCELLED);
	}

	@Override
	public void failed() {
		progressUiPanel.setThrottleEnabled(false);
		hideProgressForMounts();
		doneTimeRemaining();
		updateButtons();
		updateFailedMasterStatus();
	}

	protected void updateFailedMasterStatus() {
		// A failure that arrives after the user confirmed cancel is shown as cancelled.
		if (state == State.CANCELLING)
			updateMasterStatus(State.CANCELLED);
		else
			updateMasterStatus(State.FAILED);
	}

	@Override
	public UiText getServiceNotRespondingTitleText() {
		return UiText.resource("ui.service.not.responding");
	}

	protected void updateProgress(final TaskProgress progress) {
		final MountProgressUI ui = progressUiPanel.getMountProgressUI();
		ui.setProgress(progress.getMessage(), progress.getPosition(), progress.getMaximum());
	}

	/**
	 * Clears the time remaining message when no estimate can be given.
	 */
	protected void updateUnknownTimeRemaining() {
		final MountProgressUI progress = progressUiPanel.getMountProgressUI();
		// A maximum of 0 with a blank message leaves the bar with no estimate shown.
		progress.setProgress(SINGLE_SPACE, 0, 0);
	}

	protected void updateEstimatingTimeRemaining() {
		final MountProgressUI progress = progressUiPanel.getMountProgressUI();
		progress.setProgress(strRes.getString("ui.progress.calculating.time.remaining"), 0, 100);
	}

	/**
	 * Updates the time remaining for processing to complete.
	 *
	 * @param totalSize
	 *            Total size of the data being processed.
	 * @param processedSize
	 *            Size of the data processed so far.
	 * @param speed
	 *            Processing speed (in bytes per second).
	 */
	protected void updateTimeRemaining(final long totalSize, final long processedSize, final double speed) {
		// With this minimum, a speed below 1024 per second shows the calculating text instead of
		// an estimate.
		updateTimeRemaining(totalSize, processedSize, speed, 1024.0);
	}

	/**
	 * Updates the time remaining for processing to complete.
	 *
	 * @param total
	 *            Total size (or amount) being processed.
	 * @param position
	 *            Size (or amount) processed so far.
	 * @param speed
	 *            Processing speed.
	 * @param minimumSpeed
	 *            Minimum required speed.
	 */
	protected void updateTimeRemaining(final long total, final long position, final double speed,
			final double minimumSpeed) {
		// A NaN speed, as getSpeed returns when no data was recorded, also leads to the
		// calculating text.
		if (Double.isNaN(speed) || speed < minimumSpeed) {
			updateEstimatingTimeRemaining();
			return;
		}
		// Rounds up to whole seconds. For example, total 10000, position 4000 and speed 2048 give
		// 6000 / 2048 = 2.93, so 3. The result goes negative once position passes total.
		final long timeRemaining = (long) Math.ceil((total - position) / speed);
		final MountProgressUI progress = progressUiPanel.getMountProgressUI();
		// Estimates from -3 up to 0 still use the remaining text, which allows some slack before
		// it switches to the took-longer text.
		final String timeMessageKey = timeRemaining >= -3L ? "ui.progress.time.0.remaining" : "ui.progress.time.0.took.longer";
		progress.setProgress(strRes.format(timeMessageKey, new Object[] { formatTimeRemaining(timeRemaining) }), position, total);
	}

	private String formatTimeRemaining(long timeRemaining) {
		// The first estimate at or below zero records the current time. Below -3, the time since
		// then is shown. For example, if that moment was 7000 ms ago, 7000 / 1000 gives 7 seconds.
		// From -3 to 0 it shows 0.
		if (timeRemaining <= 0) {
			timeOverflow = timeOverflow.isPresent() ? timeOverflow : Optional.of(System.currentTimeMillis());
			timeRemaining =
					(timeRemaining < -3 ? System.currentTimeMillis() - timeOverflow.get() : 0) / 1000L;
		} else {
			timeOverflow = Optional.empty();
		}
		// The coarse formatter returns a count and a unit, and the unit's long name is itself a
		// resource key.
		final CoarseElapsedTimeFormatter.TimeFormat format = elapsedTimeFormatters.getCoarseElapsedTimeFormatter().format(timeRemaining);
		return MessageFormat.format("{0} {1}", decimalFormat.format(format.getCount()), strRes.getString(format.getUnit().getLongName()));
	}

	private void doneTimeRemaining() {
		final MountProgressUI total = progressUiPanel.getMountProgressUI();
		total.setProgress(SINGLE_SPACE, 1, 1);
	}

	private void doneTimeRemaining(final long timeElapsed) {
		final MountProgressUI total = progressUiPanel.getMountProgressUI();
		// The cast applies to timeElapsed before the division, turning milliseconds into whole
		// seconds. For example, 125000 becomes 125.
		final String timeFormatted = elapsedTimeFormatters.getElapsedTimeFormatter().format((int) timeElapsed / 1000);
		// Fills the completion message with the subclass's task text and the formatted elapsed
		// time.
		total.setProgress(strRes.format("completed.0.in.1", new Object[] { getTaskString(), timeFormatted }), 1, 1);
	}

	protected void doneTimeRemaining(final String message) {
		final MountProgressUI total = progressUiPanel.getMountProgressUI();
		total.setProgress(message, 1, 1);
	}

	// For display purposes only
	public abstract String getTaskString();

	protected double getSpeed(final long dataSize, final ProgressTracker tracker) {
		// Stays NaN when dataSize is zero or negative; in that case the tracker records nothing.
		double speed = Double.NaN;
		if (dataSize > 0) {
			tracker.record(dataSize);
			speed = tracker.getSpeed();
		}
		return speed;
	}

	/**
	 * Shows the OK and logs buttons once the task has been cancelled or has
	 * failed.
	 */
	private void updateButtons() {
		// Unlike updateLogsButton, this shows and enables the logs button whatever the issue
		// count.
		okButton.setVisible(true);
		hideButton.setVisible(false);
		cancelButton.setVisible(false);
		hideConfirmationDialogs();

		logsButton.setVisible(true);
		logsButton.setEnabled(true);
		logsButton.grabFocus();
	}

	protected void updateSize(final LongUnit size) {
		progressUiPanel.updateSize(size);
	}

	protected void updateSizeValue(final UiText text) {
		progressUiPanel.updateSizeValue(text);
	}

	protected void updateSizeText(final UiText text) {
		progressUiPanel.sizeText(text);
	}

	protected void updateSpeed(final LongUnit speed) {
		progressUiPanel.updateSpeed(speed);
	}

	protected void updateSpeedText(final UiText text) {
		progressUiPanel.updateSpeedText(text);
	}

	protected void updateStatus(final String text) {
		progressUiPanel.updateStatus(text);
	}

	protected List<MountProgressUI> getProgressBars() {
		return progressUiPanel.getProgressBars();
	}

	protected void addProgressBar() {
		progressUiPanel.addProgressBar();
	}

	protected void setSpeedLabelText(final UiText text) {
		progressUiPanel.speedLabelText(text);
	}

	protected void updateThrottle(final Throttle throttle) {
		progressUiPanel.updateThrottle(throttle);
	}

	protected void setMoreDetailsLinkEnabled(final boolean enabled) {
		progressUiPanel.setMoreDetailsLinkEnabled(enabled);
	}

	/**
	 * Contains status text, and corresponding level, to be displayed in
	 * progress view's master status.
	 */
	public static class MasterStatus {

		/**
		 * Sentinel that updateMasterStatus compares by identity to mean no custom status.
		 */
		public static final MasterStatus EMPTY = new MasterStatus(StatusLevel.INFO, "");

		private final StatusLevel level;
		private final String text;

		private MasterStatus(final StatusLevel level, final String text) {
			this.level = level;
			this.text = text;
		}

		StatusLevel getLevel() {
			return level;
		}

		String getText() {
			return text;
		}

		public static MasterStatus of(final StatusLevel level, final String text) {
			return Strings.isNullOrEmpty(text) ? EMPTY : new MasterStatus(level, text);
		}

	}

}

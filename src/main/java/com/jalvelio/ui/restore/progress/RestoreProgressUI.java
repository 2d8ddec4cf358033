/*
 * Turns restore task updates into what the progress dialog shows: totals summed over every mount,
 * one bar per active mount, size and speed figures, the log button state and a status line. Each
 * progress update recomputes totals from scratch and caches processed size, file count and items
 * remaining for the cancel and failure summaries. Live speed comes from two lazily created
 * trackers, one for restored bytes and one for transferred bytes, both discarded by reset.
 * Completion instead computes an average speed from the task duration.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.dto.tasks.RestoreMountExecutionProgress;
import com.jalvelio.dto.tasks.RestoreMountProgress;
import com.jalvelio.dto.tasks.RestoreMountSelectionProgress;
import com.jalvelio.dto.tasks.RestoreMountSuccess;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.ConfirmDialog;
import com.jalvelio.ui.progress.MountProgressUI;
import com.jalvelio.ui.progress.ProgressUiPanel;
import com.google.common.collect.Ordering;

import java.util.List;

import javax.swing.JTextField;

/**
 * UI component for Restore task progress.
 */
class RestoreProgressUI extends AbstractProgressUI<RestoreProgress, RestoreSuccess> {

  private final JTextField detailFoldersLabel = new JTextField();

  /**
   * The tiny formatters come from derive(1) on the injected ones and feed the compact size and
   * speed fields; the long ones are the injected formatters unchanged and feed the status
   * sentences.
   */
  private final ByteSizeFormatter tinyByteSizeFormatter;
  private final ByteSizeFormatter longByteSizeFormatter;
  private final ByteSpeedFormatter tinyByteSpeedFormatter;
  private final ByteSpeedFormatter longByteSpeedFormatter;

  private ProgressTracker tracker;
  private ProgressTracker sentTracker;

  /**
   * Figures from the latest progress or completion update, kept for the cancelled and failed
   * summaries; all are zero after reset until an update arrives.
   */
  private long fileCount;
  private long sizeProcessed;
  private long remaining;

  RestoreProgressUI(
      boolean remote,
      boolean allowHide,
      StringResource strRes,
      UiPreconditions uiPreconditions,
      ByteSizeFormatter byteSizeFormatter,
      ByteSpeedFormatter byteSpeedFormatter,
      ProgressUiPanel progressUiPanel,
      ElapsedTimeFormatters elapsedTimeFormatters) {
    super(allowHide, strRes, uiPreconditions, progressUiPanel, elapsedTimeFormatters,
        getHideDialogKeys(remote), getCancelDialogKeys(), true);

    tinyByteSizeFormatter = byteSizeFormatter.derive(1);
    longByteSizeFormatter = byteSizeFormatter;
    tinyByteSpeedFormatter = byteSpeedFormatter.derive(1);
    longByteSpeedFormatter = byteSpeedFormatter;
  }

  private static ConfirmDialog.MessageKeys getHideDialogKeys(boolean remote) {
    if (remote) {
      return ConfirmDialog.createMessageKeys(
          "ui.restore.hideDialogRemote.title",
          "ui.restore.hideDialogRemote.message",
          "ui.restore.hideDialogRemote.confirm",
          "ui.restore.hideDialogRemote.abort");
    } else {
      return ConfirmDialog.createMessageKeys(
          "ui.restore.hideDialog.title",
          "ui.restore.hideDialog.message",
          "ui.restore.hideDialog.confirm",
          "ui.restore.hideDialog.abort");
    }
  }

  private static ConfirmDialog.MessageKeys getCancelDialogKeys() {
    return ConfirmDialog.createMessageKeys(
        "ui.restore.cancelDialog.title",
        "ui.restore.cancelDialog.message",
        "ui.restore.cancelDialog.confirm",
        "ui.restore.cancelDialog.abort");
  }

  /**
   * Writes the running summary sentence; the items-remaining figure is totalFileCount minus
   * fileCount, so 15 selected and 8 restored gives 7.
   */
  private void updateDetailsLabels(
      long folderCount,
      long fileCount,
      long totalSize,
      long totalFileCount,
      double speed,
      long dataSize) {

    detailFoldersLabel.setText(decimalFormat.format(folderCount));

    String processedSpeedText;
    // A NaN speed shows the unknown-speed text; otherwise the cast truncates the fractional bytes
    // per second to a whole number.
    if (Double.isNaN(speed)) {
      processedSpeedText = strRes.getString("ui.text.unknown.speed");
    } else {
      processedSpeedText = longByteSpeedFormatter.format(((long) speed));
    }
    updateStatus(strRes.format("ui.restoreprogressui.restored.0.files.1.2.at.3.disk.4.remaining",
        new Object[] {
            decimalFormat.format(fileCount),
            longByteSizeFormatter.format(dataSize),
            longByteSizeFormatter.format(totalSize),
            processedSpeedText,
            decimalFormat.format(totalFileCount - fileCount)}));
  }

  private void completeDetailsLabels() {
    updateStatus(strRes.format("ui.restoreprogressui.restored.0.files.1",
        new Object[] {
            decimalFormat.format(fileCount),
            longByteSizeFormatter.format(sizeProcessed)}));
  }

  private void failDetailsLabels() {
    updateStatus(strRes.format("ui.restoreprogressui.restored.0.files.1.2.remaining",
        new Object[] {
            decimalFormat.format(fileCount),
            longByteSizeFormatter.format(sizeProcessed),
            decimalFormat.format(remaining)}));
  }

  @Override
  public void reset() {
    fileCount = 0;
    sizeProcessed = 0;
    remaining = 0;
    // Nulling the trackers makes the getters build new ones, so speed history from a previous run
    // is not carried over.
    tracker = null;
    sentTracker = null;
    super.reset();
  }

  @Override
  public void progress(RestoreProgress progress) {

    // Totals are summed afresh from every mount on each update; this local fileCount shadows the
    // field until it is copied below.
    long size = 0;
    long folderCount = 0;
    long fileCount = 0;

    long problemCount = progress.getIssueCount();
    long total = 0;
    long totalSize = 0;

    long sentSize = 0;

    for (RestoreMountProgress mount : progress.getMounts()) {

      RestoreMountSelectionProgress selection = mount.getSelection();
      total += selection.getItemCount();
      totalSize += selection.getTotalSize();

      RestoreMountExecutionProgress execution = mount.getExecution();
      size += execution.getTotalWritten();
      fileCount += execution.getItemCount() + execution.getLinkCount();
      folderCount += execution.getNodeCount();

      // Problems are the update's own issue count plus, per mount, errors, warnings and skipped
      // items, links and nodes; the sum goes to the logs button.
      problemCount += (execution.getErrorCount()
          + execution.getWarningCount()
          + execution.getSkippedItemCount()
          + execution.getSkippedLinkCount()
          + execution.getSkippedNodeCount());

      sentSize += execution.getTransferSize();
    }

    sizeProcessed = size;
    this.fileCount = fileCount;
    // Remaining uses the selected item count: with selections of 10 and 5 items and executions of
    // 4 items plus 1 link and of 3 items, fileCount is 8 and remaining is 7.
    remaining = total - fileCount;

    updateLogsButton(problemCount, false);

    // Only mounts that are ACTIVE get a progress bar, in mount point order.
    final List<RestoreMountProgress> ordered = Ordering.natural().onResultOf(
        RestoreMountProgress::getMountPoint).sortedCopy(progress.getMounts());
    // Bars are reused by position across updates: the n-th active mount in mount-point order takes
    // the n-th bar, and a bar is added only when active mounts outnumber existing bars.
    int barIndex = 0;
    List<MountProgressUI> progressPanels = getProgressBars();

    for (RestoreMountProgress mountProgress : ordered) {
      if (mountProgress.getStatus() != TaskStatusType.ACTIVE) {
        continue;
      }

      if (barIndex == progressPanels.size()) {
        addProgressBar();
      }
      final MountProgressUI mpui = progressPanels.get(barIndex);

      // Empty current files are shown as a fixed 0 of 1 progress.
      if (mountProgress.getExecution().getCurrentSize() == 0) {
        mpui.setProgress(" ",
            0,
            1);
      } else {
        mpui.setProgress(mountProgress.getExecution().getCurrentName(),
            mountProgress.getExecution().getCurrentPosition(),
            mountProgress.getExecution().getCurrentSize());
      }
      mpui.setVisible(true);
      barIndex++;
    }

    // Bars left over from an earlier update are hidden, not removed; three bars with one mount
    // still active hides bars 1 and 2.
    for (int i = barIndex; i < progressPanels.size(); i++) {
      hideProgressForMount(progressPanels.get(i));
    }

    // Transfer speed is measured only once some bytes have been transferred, so runs reporting
    // none never create the sent tracker; a NaN speed keeps the previous speed text.
    if (sentSize > 0) {
      final double sentCurrentSpeed = getSpeed(sentSize, getSentTracker());
      if (!Double.isNaN(sentCurrentSpeed)) {
        updateSpeed(tinyByteSpeedFormatter.formatLong((long) sentCurrentSpeed));
      }
    }

    // The restored size is always shown, but a NaN speed skips both the summary line and the
    // time-remaining estimate for this update.
    final double currentSpeed = getSpeed(size, getTracker());
    updateSize(tinyByteSizeFormatter.formatLong(size));
    if (!Double.isNaN(currentSpeed)) {
      updateDetailsLabels(
          folderCount, fileCount, totalSize, total, tracker.getSpeed(), size);
      updateTimeRemaining(totalSize, size, currentSpeed);
    }
    super.progress(progress);
  }

  /**
   * Returns tracker for the amount of data sent.
   */
  private ProgressTracker getSentTracker() {
    if (sentTracker == null) {
      sentTracker = new ProgressTracker();
    }
    return sentTracker;
  }

  /**
   * Returns tracker for the amount of data restored.
   */
  private ProgressTracker getTracker() {
    if (tracker == null) {
      tracker = new ProgressTracker();
    }
    return tracker;
  }

  @Override
  public void completed(RestoreSuccess result) {

    long size = 0;
    long folderCount = 0;
    long fileCount = 0;

    long problemCount = result.getIssueCount();
    long total = 0;
    long totalSize = 0;

    for (RestoreMountSuccess mount : result.getMounts()) {

      total += mount.getTotalCount();
      totalSize += mount.getTotalSize();
      size += mount.getSize();
      fileCount += mount.getItemCount() + mount.getLinkCount();
      folderCount += mount.getNodeCount();

      problemCount += (mount.getErrorCount()
          + mount.getWarningCount()
          + mount.getSkippedItemCount()
          + mount.getSkippedLinkCount()
          + mount.getSkippedNodeCount());
    }

    sizeProcessed = size;
    this.fileCount = fileCount;
    remaining = total - fileCount;

    // Enable log button if there were any problems OR if a reboot is required.
    updateLogsButton((problemCount > 0 || result.isRebootRequired()), true);

    updateSize(tinyByteSizeFormatter.formatLong(size));

    // Average speed over the whole run, with the millisecond duration converted to seconds and
    // floored at one second: 10,000,000 bytes over 4000 ms gives 2,500,000, while any run of a
    // second or less reports its full size.
    final long speed = Math.round(size / Math.max(1, (result.getDuration() / 1000.0)));
    updateSpeed(tinyByteSpeedFormatter.formatLong(speed));

    detailFoldersLabel.setText(decimalFormat.format(folderCount));

    completeDetailsLabels();

    final MasterStatus status;
    // A reboot already initiated takes precedence over one merely required; with neither, the
    // empty status is passed on.
    if (result.isRebootInitiated()) {
      status = MasterStatus.of(StatusLevel.INFO,
          strRes.format("ui.progress.completed.reboot.initiated", new Object[0]));
    } else if (result.isRebootRequired()) {
      status = MasterStatus.of(StatusLevel.INFO,
          strRes.format("ui.progress.completed.reboot.required", new Object[0]));
    } else {
      status = MasterStatus.EMPTY;
    }

    super.completed(result, status);
  }

  @Override
  protected void updateMasterStatus(
      State state,
      MasterStatus custom) {

    super.updateMasterStatus(state, custom);
  }

  @Override
  public void cancelled() {
    // Cancel and failure both report the figures cached by the last progress or completion update,
    // which are zero if none arrived since reset.
    failDetailsLabels();
    super.cancelled();
  }

  @Override
  public void failed() {
    failDetailsLabels();
    super.failed();
  }

  /**
   * The task name is resolved to a string at once, while the title getters below return resource
   * references as UiText.
   */
  @Override
  public String getTaskString() {
    return strRes.getString("restore");
  }

  @Override
  public UiText getTaskProgressTitleText() {
    return UiText.resource("ui.restore.progress");
  }

  @Override
  public UiText getTaskNotFoundTitleText() {
    return UiText.resource("ui.restore.task.not.found");
  }

  @Override
  public UiText getTaskCompletedTitleText() {
    return UiText.resource("ui.restore.completed");
  }

  @Override
  public UiText getTaskCancelledTitleText() {
    return UiText.resource("ui.restore.cancelled");
  }

  @Override
  public UiText getTaskFailedTitleText() {
    return UiText.resource("ui.restore.failed");
  }
}

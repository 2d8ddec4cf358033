/*
 * Renders rollup progress and results inside the generic progress UI. Each progress report is
 * summed across its mounts. Selection figures give the planned totals and execution figures give
 * the work done so far. These feed the status, size, speed and remaining-time fields before the
 * base class handles the report. A ProgressTracker measures throughput across reports, and
 * completed recomputes every figure from the success summary, using an average speed over the
 * whole run.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.dto.tasks.RollupMountExecutionProgress;
import com.jalvelio.dto.tasks.RollupMountProgress;
import com.jalvelio.dto.tasks.RollupMountSelectionProgress;
import com.jalvelio.dto.tasks.RollupMountSuccess;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.ConfirmDialog;
import com.jalvelio.ui.progress.ProgressUiPanel;

import java.text.MessageFormat;

class RollupProgressUI extends AbstractProgressUI<RollupProgress, RollupSuccess>
{
    /**
     * Formatters derived with argument 1 from the injected ones; every size and speed shown by
     * this UI goes through them.
     */
    private final ByteSizeFormatter tinyByteSizeFormatter;
    private final ByteSpeedFormatter tinyByteSpeedFormatter;
    /**
     * Null until the first report with processed data and again after reset, so each run measures
     * speed only from its own samples.
     */
    private ProgressTracker tracker;

    RollupProgressUI(final boolean remote, final boolean allowHide, final StringResource strRes, final UiPreconditions uiPreconditions,
            final ProgressUiPanel progressUiPanel, final ByteSizeFormatter byteSizeFormatter, final ByteSpeedFormatter byteSpeedFormatter,
            final ElapsedTimeFormatters elapsedTimeFormatters)
    {
        super(allowHide, strRes, uiPreconditions, progressUiPanel, elapsedTimeFormatters, getHideDialogKeys(remote), getCancelDialogKeys(), true);

        this.tinyByteSizeFormatter = byteSizeFormatter.derive(1);
        this.tinyByteSpeedFormatter = byteSpeedFormatter.derive(1);
    }


    /**
     * Remote rollups get their own hide-confirmation texts, while the cancel texts are the same in
     * both cases.
     */
    private static ConfirmDialog.MessageKeys getHideDialogKeys(final boolean remote)
    {
        if (remote)
        {
            return ConfirmDialog.createMessageKeys("ui.rollup.hideDialogRemote.title", "ui.rollup.hideDialogRemote.message",
                    "ui.rollup.hideDialogRemote.confirm", "ui.rollup.hideDialogRemote.abort");
        }
        else
        {
            return ConfirmDialog.createMessageKeys("ui.rollup.hideDialog.title", "ui.rollup.hideDialog.message",
                    "ui.rollup.hideDialog.confirm", "ui.rollup.hideDialog.abort");
        }
    }

    private static ConfirmDialog.MessageKeys getCancelDialogKeys()
    {
        return ConfirmDialog.createMessageKeys("ui.rollup.cancelDialog.title", "ui.rollup.cancelDialog.message",
                "ui.rollup.cancelDialog.confirm", "ui.rollup.cancelDialog.abort");
    }

    @Override
    public void reset()
    {
        // Dropping the tracker before the base reset keeps a new run's speed from mixing with
        // samples from the previous run.
        tracker = null;

        super.reset();
    }

    @Override
    public void progress(final RollupProgress progress)
    {
        // Totals come from each mount's selection and done-so-far figures from its execution, both
        // summed over all mounts.
        long totalItemCount = 0;
        long totalDataSize = 0;
        long dataSize = 0;
        long itemCount = 0;
        long issueCount = progress.getIssueCount();
        long errorSize = 0;

        for (RollupMountProgress mount : progress.getMounts())
        {
            RollupMountSelectionProgress selection = mount.getSelection();
            totalItemCount += selection.getItemCount();
            totalDataSize += selection.getTotalSize();

            RollupMountExecutionProgress execution = mount.getExecution();
            dataSize += execution.getTotalSize();
            itemCount += execution.getItemCount();
            errorSize += execution.getErrorTotalUnprocessedSize();
        }

        // While running, only the task-level issue count is shown; per-mount error items are added
        // in completed.
        updateLogsButton(issueCount, false);

        // NaN means no speed is available yet; while no data has been processed, the speed and
        // remaining-time fields are left untouched.
        double speed = Double.NaN;

        if (dataSize > 0)
        {
            if (tracker == null)
            {
                tracker = new ProgressTracker();
            }

            tracker.record(dataSize);
            speed = tracker.getSpeed();
        }

        if (!Double.isNaN(speed))
        {
            updateSpeed(tinyByteSpeedFormatter.formatLong((long)speed));

            // Passes the planned total and the bytes done so the base class can project the
            // remaining time from the measured speed.
            updateTimeRemaining(totalDataSize, dataSize, speed);
        }

        // The status counts the planned (selected) items, not the ones processed so far, alongside
        // the in-retention figure.
        updateStatus(MessageFormat.format(strRes.getString("ui.rollupprogressui.consolidated.0.files.of.1.localbackups.outside.retention"),
                totalItemCount, progress.getInRetention()));
        updateSize(tinyByteSizeFormatter.formatLong(dataSize));

        super.progress(progress);
    }

    @Override
    public void completed(final RollupSuccess success)
    {
        long dataSize = 0;
        long itemCount = 0;
        // Starts from the task-level issues and adds each mount's error items, so the logs button
        // reflects both.
        long issueCount = success.getIssueCount();

        for (RollupMountSuccess mount : success.getMounts())
        {
            dataSize += mount.getTotalSize();
            itemCount += mount.getItemCount();
            issueCount += mount.getErrorItemCount();
        }

        updateLogsButton(issueCount, true);
        // Average speed is bytes divided by duration/1000, with the divisor floored at 1. For
        // example, 5,000,000 bytes over a duration of 2500 gives 2,000,000. A duration of 400
        // gives 0.4, which is clamped to 1, so the result is 5,000,000.
        updateSpeed(tinyByteSpeedFormatter.formatLong(
                Math.round((double)dataSize / Math.max(1, (double)success.getDuration() / 1000))));
        updateSize(tinyByteSizeFormatter.formatLong(dataSize));
        // Unlike progress, the finished status counts the items actually processed.
        updateStatus(MessageFormat.format(strRes.getString("ui.rollupprogressui.consolidated.0.files.of.1.localbackups.outside.retention"),
                        itemCount, success.getInRetention()));

        super.completed(success);
    }

    @Override
    public UiText getServiceNotRespondingTitleText()
    {
        return UiText.resource("localcopy.rollup.service.not.responding.dialog.title");
    }

    @Override
    public String getTaskString()
    {
        return strRes.getString("localcopy.consolidation");
    }

    @Override
    public UiText getTaskProgressTitleText()
    {
        return UiText.resource("localcopy.dialog.title");
    }

    @Override
    public UiText getTaskNotFoundTitleText()
    {
        return UiText.resource("localcopy.rollup.task.not.found.dialog.title");
    }

    @Override
    public UiText getTaskCompletedTitleText()
    {
        return UiText.resource("localcopy.rollup.completed.dialog.title");
    }

    @Override
    public UiText getTaskCancelledTitleText()
    {
        return UiText.resource("localcopy.rollup.failed.dialog.title");
    }

    @Override
    public UiText getTaskFailedTitleText()
    {
        return UiText.resource("localcopy.rollup.failed.dialog.title");
    }
}

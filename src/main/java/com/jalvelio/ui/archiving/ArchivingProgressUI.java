/*
 * Turns archiving task progress and completion reports into text for a shared progress panel,
 * summing per-mount statistics into task-wide totals. Each progress report is handled according to
 * its stage. The scanning, stubbing and rehydrating stages feed a running total into their own
 * speed tracker and show counts, sizes, speed and remaining items. The other stages clear size and
 * speed and show the report's own progress value. Completion shows either the dry-run plan with
 * its estimated saving or loss, or what was actually stubbed and rehydrated. The three trackers
 * persist between reports until reset discards them, and the base class receives each report only
 * after this class has updated the panel.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.common.format.FileSpeedFormatter;
import com.jalvelio.common.format.LongUnit;
import com.jalvelio.common.format.LongUnitFormatter;
import com.jalvelio.dto.stubs.ArchivingMountStats;
import com.jalvelio.dto.tasks.ArchivingProgress;
import com.jalvelio.dto.tasks.ArchivingSuccess;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.ConfirmDialog;
import com.jalvelio.ui.progress.ProgressUiPanel;

import java.util.List;

/**
 * Progress view for archive tasks, parameterised on the progress and success report types that the
 * base class passes to progress and completed.
 */
class ArchivingProgressUI extends AbstractProgressUI<ArchivingProgress, ArchivingSuccess> {

    private final FileCountFormatter fileCountFormatter;
    /**
     * Derived from the injected byte formatter with derive(1) and used for the compact size field;
     * longByteSizeFormatter is the injected formatter unchanged and is used inside status
     * sentences.
     */
    private final ByteSizeFormatter tinyByteSizeFormatter;
    private final ByteSizeFormatter longByteSizeFormatter;

    /**
     * One tracker per measured stage. Scanning and stubbing count files and use the file speed
     * formatter, while rehydrating counts bytes read and uses the byte speed formatter.
     */
    private ProgressTrackerHolder scannedProgressTracker;
    private ProgressTrackerHolder stubbingProgressTracker;
    private ProgressTrackerHolder rehydratingProgressTracker;

    ArchivingProgressUI(boolean remote, boolean allowHide,
                        StringResource strRes, UiPreconditions uiPreconditions,
                        ProgressUiPanel progressUiPanel, ElapsedTimeFormatters elapsedTimeFormatters,
                        FileCountFormatter fileCountFormatter, FileSpeedFormatter fileSpeedFormatter,
                        ByteSizeFormatter byteSizeFormatter, ByteSpeedFormatter byteSpeedFormatter) {
        // Only the hide dialog depends on remote; the cancel dialog keys are the same either way.
        super(allowHide, strRes, uiPreconditions, progressUiPanel, elapsedTimeFormatters, getHideDialogKeys(remote), getCancelDialogKeys(),
                true);
        this.fileCountFormatter = fileCountFormatter;
        this.tinyByteSizeFormatter = byteSizeFormatter.derive(1);
        this.longByteSizeFormatter = byteSizeFormatter;

        scannedProgressTracker = new ProgressTrackerHolder(fileSpeedFormatter);
        stubbingProgressTracker = new ProgressTrackerHolder(fileSpeedFormatter);
        rehydratingProgressTracker = new ProgressTrackerHolder(byteSpeedFormatter);
    }

    /**
     * Returns the hideDialogRemote key set when remote is true and the hideDialog set otherwise,
     * each with title, message, confirm and abort keys.
     */
    private static ConfirmDialog.MessageKeys getHideDialogKeys(boolean remote) {
        if (remote) {
            return ConfirmDialog.createMessageKeys("ui.archive.hideDialogRemote.title",
                    "ui.archive.hideDialogRemote.message",
                    "ui.archive.hideDialogRemote.confirm",
                    "ui.archive.hideDialogRemote.abort");
        } else {
            return ConfirmDialog.createMessageKeys("ui.archive.hideDialog.title",
                    "ui.archive.hideDialog.message",
                    "ui.archive.hideDialog.confirm",
                    "ui.archive.hideDialog.abort");
        }
    }

    private static ConfirmDialog.MessageKeys getCancelDialogKeys() {
        return ConfirmDialog.createMessageKeys("ui.archive.cancelDialog.title",
                "ui.archive.cancelDialog.message",
                "ui.archive.cancelDialog.confirm",
                "ui.archive.cancelDialog.abort");
    }

    /**
     * Calls the base reset first, then drops all three trackers. Each is recreated lazily on its
     * next calculateSpeed, so speeds measured for an earlier task do not leak into the next one.
     */
    @Override
    public void reset() {
        super.reset();
        scannedProgressTracker.reset();
        stubbingProgressTracker.reset();
        rehydratingProgressTracker.reset();
    }

    /**
     * Task-level issues plus every mount's warnings and errors. For example, 2 task issues and
     * mounts with (1 warning, 0 errors) and (0 warnings, 3 errors) give 6.
     */
    private long getTotalIssueCount(ArchivingProgress progress) {
        return progress.getIssueCount()
                + getTotalMountIssueCount(progress.getMounts());
    }

    /**
     * Same sum as for progress reports, but taken from the final success report for the last
     * logs-button update.
     */
    private long getTotalIssueCount(ArchivingSuccess success) {
        return success.getIssueCount()
                + getTotalMountIssueCount(success.getMounts());
    }

    private long getTotalMountIssueCount(List<ArchivingMountStats> mounts) {
        return getTotalMountWarningCount(mounts) + getTotalMountErrorCount(mounts);
    }

    /**
     * This and the helpers below each sum a single ArchivingMountStats field across all mounts
     * with a long stream. An empty mount list yields 0, so stages with no mounts show zero counts
     * rather than failing.
     */
    private long getTotalMountWarningCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getWarningCount).sum();
    }

    private long getTotalMountErrorCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getErrorCount).sum();
    }

    private long getTotalMountScannedCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getScannedCount).sum();
    }

    private long getTotalMountNewStubCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getNewStubCount).sum();
    }

    private long getTotalMountNewStubTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getNewStubTotal).sum();
    }

    private long getTotalMountReclaimStubCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getReclaimStubCount).sum();
    }

    private long getTotalMountReclaimStubTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getReclaimStubTotal).sum();
    }

    private long getTotalMountStubbingSuccessCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getStubbingSuccessCount).sum();
    }

    private long getTotalMountStubbingSuccessTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getStubbingSuccessTotal).sum();
    }

    private long getTotalMountStubbingFailureCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getStubbingFailureCount).sum();
    }

    private long getTotalMountRehydrateStubCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrateStubCount).sum();
    }

    private long getTotalMountRehydrateStubTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrateStubTotal).sum();
    }

    private long getTotalMountRehydrationSuccessCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrationSuccessCount).sum();
    }

    private long getTotalMountRehydrationSuccessTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrationSuccessTotal).sum();
    }

    private long getTotalMountRehydrationFailureCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrationFailureCount).sum();
    }

    private long getTotalMountRehydrationReadTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrationReadTotal).sum();
    }

    private long getTotalMountRehydrationUnreadTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getRehydrationUnreadTotal).sum();
    }

    private long getTotalMountToStubCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getToStubCount).sum();
    }

    private long getTotalMountToStubTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getToStubTotal).sum();
    }

    private long getTotalMountToRehydrateCount(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getToRehydrateCount).sum();
    }

    private long getTotalMountToRehydrateTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getToRehydrateTotal).sum();
    }

    private long getTotalMountEstimatedSavingTotal(List<ArchivingMountStats> mounts) {
        return mounts.stream()
                .mapToLong(ArchivingMountStats::getEstimatedSavingTotal).sum();
    }

    /**
     * Stage numbering follows the enum's declaration order, so reordering or adding stages changes
     * the displayed numbers. With five declared stages, the one at ordinal 1 is shown as 2 of 5.
     */
    @Override
    protected MasterStatus getProgressStatus(ArchivingProgress progress) {
        final int index = progress.getStage().ordinal();
        final int total = ArchivingProgress.Stage.values().length;
        return MasterStatus.of(StatusLevel.INFO, strRes.format("ui.archiving.stage", index + 1, total, progress.getStatusString()));
    }

    @Override
    public void progress(ArchivingProgress progress) {
        // Refreshed on every report, whatever the stage. False is passed here and true only in
        // completed.
        updateLogsButton(getTotalIssueCount(progress), false);
        // There is no default branch. A stage not listed leaves the panel fields as the previous
        // report set them, but the report still reaches the base class below.
        switch (progress.getStage()) {
            case PREPARING:
                // Size and speed are cleared, and the size label is left unchanged.
                updateSize(null);
                updateSpeed(null);
                updateStatus(strRes.getString("ui.archiving.progress.no.files.scanned.yet"));
                updateProgress(progress.getProgress());
                break;

            case SCANNING: {
                // Only the scanned count drives the speed tracker. New and reclaim stubs are added
                // together to form the to-stub figure, so 10 new and 5 reclaim show as 15.
                final long scannedCount = getTotalMountScannedCount(progress.getMounts());
                final long newStubCount = getTotalMountNewStubCount(progress.getMounts());
                final long reclaimStubCount = getTotalMountReclaimStubCount(progress.getMounts());

                final long rehydrateCount = getTotalMountRehydrateStubCount(progress.getMounts());

                updateSizeText(UiText.resource("ui.progressuipanel.files"));
                updateSize(fileCountFormatter.formatLong(scannedCount));

                // The tracker receives the cumulative scanned count. When it cannot give a
                // positive speed, the text is null, so updateSpeed(null) clears the speed field.
                Speed fileSpeed = scannedProgressTracker.calculateSpeed(scannedCount);
                LongUnit speed = fileSpeed.getText();
                updateSpeed(speed);
                updateProgress(progress.getProgress());

                // The scanned count is passed as a formatted LongUnit, while the to-stub and
                // to-rehydrate counts are passed as their bare values from getValue().
                updateStatus(strRes.format("ui.archiving.progress.scanned.0.files.1.to.stub.2.to.rehydrate",
                        fileCountFormatter.formatLong(scannedCount),
                        fileCountFormatter.formatLong(newStubCount + reclaimStubCount).getValue(),
                        fileCountFormatter.formatLong(rehydrateCount).getValue()));
                break;
            }

            case STUBBING: {
                // Stubbing covers both new and reclaim stubs, so both counts and both byte totals
                // are added together.
                final long stubCount = getTotalMountNewStubCount(progress.getMounts())
                        + getTotalMountReclaimStubCount(progress.getMounts());
                final long stubTotalBytes = getTotalMountNewStubTotal(progress.getMounts())
                        + getTotalMountReclaimStubTotal(progress.getMounts());
                final long stubbingSuccessCount = getTotalMountStubbingSuccessCount(progress.getMounts());
                final long stubbingSuccessTotalBytes = getTotalMountStubbingSuccessTotal(progress.getMounts());
                final long stubbingFailureCount = getTotalMountStubbingFailureCount(progress.getMounts());

                // The tracker is fed successful stubs only, so failed files do not raise the
                // measured speed.
                Speed fileSpeed = stubbingProgressTracker.calculateSpeed(stubbingSuccessCount);
                LongUnit speed = fileSpeed.getText();

                updateSizeText(UiText.resource("ui.archiving.progress.space.saving"));
                updateSize(tinyByteSizeFormatter.formatLong(stubbingSuccessTotalBytes));
                updateSpeed(speed);

                // Time remaining is based on file counts: the total of files to stub, the files
                // stubbed so far, and the raw tracker speed, which is NaN while unknown.
                updateTimeRemaining(stubCount, stubbingSuccessCount, fileSpeed.getValue(),
                        1.0);

                // Remaining files exclude both successes and failures. For example, 100 to stub
                // with 60 stubbed and 5 failed shows 35. A null speed text is replaced by the
                // unknown-speed string.
                updateStatus(strRes.format("ui.archiving.progress.stubbed.0.files.1.of.2.at.3.4.remaining",
                        fileCountFormatter.formatLong(stubbingSuccessCount),
                        longByteSizeFormatter.formatLong(stubbingSuccessTotalBytes),
                        longByteSizeFormatter.formatLong(stubTotalBytes),
                        speed == null ? strRes.format("ui.text.unknown.speed") : speed,
                        fileCountFormatter.formatLong(stubCount - stubbingSuccessCount - stubbingFailureCount).getValue()));

                break;
            }

            case REHYDRATING: {
                final long rehydrateStubCount = getTotalMountRehydrateStubCount(progress.getMounts());
                final long rehydrateStubTotal = getTotalMountRehydrateStubTotal(progress.getMounts());

                final long rehydrationSuccessCount = getTotalMountRehydrationSuccessCount(progress.getMounts());
                final long rehydrationSuccessTotal = getTotalMountRehydrationSuccessTotal(progress.getMounts());

                final long rehydrationFailureCount = getTotalMountRehydrationFailureCount(progress.getMounts());

                final long bytesRead = getTotalMountRehydrationReadTotal(progress.getMounts());
                final long bytesUnread = getTotalMountRehydrationUnreadTotal(progress.getMounts());

                // Speed here is measured on cumulative bytes read, not on files, which is why this
                // tracker holds the byte speed formatter.
                Speed fileSpeed = rehydratingProgressTracker.calculateSpeed(bytesRead);
                LongUnit speed = fileSpeed.getText();

                updateSizeText(UiText.resource("ui.progressuipanel.size"));
                updateSize(tinyByteSizeFormatter.formatLong(bytesRead));
                updateSpeed(speed);

                // The total passed is the rehydrate byte total minus the unread bytes, and
                // progress is the bytes read. For example, 1000 bytes to rehydrate with 200 unread
                // gives 800 as the total against 300 read.
                updateTimeRemaining(rehydrateStubTotal - bytesUnread,
                        bytesRead, fileSpeed.getValue());

                // Remaining files are counted as for stubbing: the stubs to rehydrate minus both
                // successes and failures.
                updateStatus(strRes.format("ui.archiving.progress.rehydrated.0.files.1.of.2.at.3.4.remaining",
                        fileCountFormatter.formatLong(rehydrationSuccessCount),
                        longByteSizeFormatter.formatLong(rehydrationSuccessTotal),
                        longByteSizeFormatter.formatLong(rehydrateStubTotal),
                        speed == null ? strRes.format("ui.text.unknown.speed") : speed,
                        fileCountFormatter.formatLong(rehydrateStubCount - rehydrationSuccessCount - rehydrationFailureCount).getValue()));
                break;
            }

            // Uploading and finalising are shown the same way: the size label reverts to size,
            // size, speed and status are cleared, and only the report's progress value is shown.
            case UPLOADING:
                updateSizeText(UiText.resource("ui.progressuipanel.size"));
                updateSize(null);
                updateSpeed(null);
                updateProgress(progress.getProgress());
                updateStatus(null);
                break;

            case FINALISING:
                updateSizeText(UiText.resource("ui.progressuipanel.size"));
                updateSize(null);
                updateSpeed(null);
                updateProgress(progress.getProgress());
                updateStatus(null);
                break;
        }
        // Runs after the stage-specific fields are set, so the base class handles the report once
        // the panel has been updated.
        super.progress(progress);
    }

    @Override
    public void completed(ArchivingSuccess success) {
        // The final issue total is shown with true, marking this as the completed state of the
        // logs button.
        updateLogsButton(getTotalIssueCount(success), true);
        updateSizeText(UiText.resource("ui.progressuipanel.size"));
        updateSize(null);
        updateSpeed(null);

        // A dry run reports the planned to-stub and to-rehydrate figures. A real run reports only
        // the successful stubbing and rehydration totals.
        if (success.getOptions().isDryRun()) {
            final long toStubCount = getTotalMountToStubCount(success.getMounts());
            final long toStubTotal = getTotalMountToStubTotal(success.getMounts());
            final long toRehydrateCount = getTotalMountToRehydrateCount(success.getMounts());
            final long toRehydrateTotal = getTotalMountToRehydrateTotal(success.getMounts());
            final long estimatedSavingTotal = getTotalMountEstimatedSavingTotal(success.getMounts());
            // Zero counts as a saving. Only a negative estimate selects the loss message, and the
            // signed value itself is what gets formatted.
            if (estimatedSavingTotal >= 0) {
                updateStatus(strRes.format("ui.archiving.progress.stub.0.1.rehydrate.2.3.saving.4",
                        fileCountFormatter.formatLong(toStubCount),
                        longByteSizeFormatter.formatLong(toStubTotal),
                        fileCountFormatter.formatLong(toRehydrateCount),
                        longByteSizeFormatter.formatLong(toRehydrateTotal),
                        longByteSizeFormatter.formatLong(estimatedSavingTotal)));
            } else {
                updateStatus(strRes.format("ui.archiving.progress.stub.0.1.rehydrate.2.3.loss.4",
                        fileCountFormatter.formatLong(toStubCount),
                        longByteSizeFormatter.formatLong(toStubTotal),
                        fileCountFormatter.formatLong(toRehydrateCount),
                        longByteSizeFormatter.formatLong(toRehydrateTotal),
                        longByteSizeFormatter.formatLong(estimatedSavingTotal)));
            }
        } else {
            final long stubbingSuccessCount = getTotalMountStubbingSuccessCount(success.getMounts());
            final long stubbingSuccessTotal = getTotalMountStubbingSuccessTotal(success.getMounts());
            final long rehydrationSuccessCount = getTotalMountRehydrationSuccessCount(success.getMounts());
            final long rehydrationSuccessTotal = getTotalMountRehydrationSuccessTotal(success.getMounts());

            updateStatus(strRes.format("ui.archiving.progress.stubbed.0.1.rehydrated.2.3",
                    fileCountFormatter.formatLong(stubbingSuccessCount),
                    longByteSizeFormatter.formatLong(stubbingSuccessTotal),
                    fileCountFormatter.formatLong(rehydrationSuccessCount),
                    longByteSizeFormatter.formatLong(rehydrationSuccessTotal)));
        }

        // The base completion handling runs last, after the summary status is set.
        super.completed(success);
    }

    @Override
    public UiText getServiceNotRespondingTitleText() {
        return UiText.resource("ui.service.not.responding");
    }

    @Override
    public String getTaskString() {
        return strRes.getString("archive");
    }

    @Override
    public UiText getTaskProgressTitleText() {
        return UiText.resource("ui.archiving.progress.title");
    }

    @Override
    public UiText getTaskNotFoundTitleText() {
        return UiText.resource("ui.archiving.task.not.found.title");
    }

    @Override
    public UiText getTaskCompletedTitleText() {
        return UiText.resource("ui.archiving.completed.title");
    }

    @Override
    public UiText getTaskCancelledTitleText() {
        return UiText.resource("ui.archiving.cancelled.title");
    }

    @Override
    public UiText getTaskFailedTitleText() {
        return UiText.resource("ui.archiving.failed.title");
    }

    /**
     * Pairs the raw speed, used for time-remaining estimates, with its formatted text for display.
     * UNKNOWN carries NaN and null text, and the status sentences check for that null text.
     */
    private static class Speed {
        static Speed UNKNOWN = new Speed(Double.NaN, null);

        private final double value;
        private final LongUnit text;

        Speed(double value, LongUnit text) {
            this.value = value;
            this.text = text;
        }

        double getValue() {
            return value;
        }

        LongUnit getText() {
            return text;
        }
    }

    /**
     * Holds a lazily created ProgressTracker together with the formatter for its speed. Reset
     * discards the tracker so that the next reading starts a fresh measurement.
     */
    private static class ProgressTrackerHolder {

        private final LongUnitFormatter formatter;
        private ProgressTracker tracker;

        ProgressTrackerHolder(LongUnitFormatter formatter) {
            this.formatter = formatter;
        }

        /**
         * Creates the tracker on first use after construction or reset.
         */
        private ProgressTracker getTracker() {
            if (tracker == null) {
                tracker = new ProgressTracker();
            }
            return tracker;
        }

        void reset() {
            this.tracker = null;
        }

        /**
         * Records the cumulative value and then reads the tracker's speed. NaN or exactly zero
         * gives UNKNOWN. Otherwise the speed is truncated to a long only for the text, so 12.7 is
         * formatted as 12 while the value stays 12.7.
         */
        Speed calculateSpeed(long value) {
            ProgressTracker tracker = getTracker();
            tracker.record(value);
            double speed = tracker.getSpeed();
            if (Double.isNaN(speed) || speed == 0) {
                return Speed.UNKNOWN;
            }
            return new Speed(speed, formatter.formatLong((long) speed));
        }
    }

}

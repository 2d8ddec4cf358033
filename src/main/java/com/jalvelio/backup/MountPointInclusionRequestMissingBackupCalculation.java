/*
 * Asks the backup context which entries of one index are missing online and hands the resulting
 * range list to the accumulator. Unless it is already cancelled, execute runs under a thread name
 * holding the mount path and logs the start. It then queries with the backup date in seconds, the
 * index id, the deduplication flag and the telemetry session. Interrupted I/O becomes
 * PayloadInterruptedException. Other I/O failures and StoragePlatformException become
 * PayloadProduceException with the root cause's message.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.UUID;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointInclusionRequestMissingBackupCalculation
        implements MountPointCalculation<BackupProgress, BackupResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRequestMissingBackupCalculation.class);

    private final BackupContext backupContext;
    /**
     * Identifies the index whose missing entries are requested.
     */
    private final UUID indexId;
    private final BackupAccumulator accumulator;
    private final CancellationToken cancellationToken;
    private final TreePath mountPoint;
    private final StringResource strRes;
    /**
     * Tested against this calculation's mount point on every execute, not once at construction.
     */
    private final Predicate<TreePath> volumeDeduplicationSupported;
    private final TelemetrySession telemetrySession;

    public MountPointInclusionRequestMissingBackupCalculation(
            BackupContext backupContext,
            UUID indexId,
            BackupAccumulator accumulator,
            CancellationToken cancellationToken,
            TreePath mountPoint,
            StringResource strRes,
            Predicate<TreePath> volumeDeduplicationSupported,
            TelemetrySession telemetrySession) {
        this.backupContext = backupContext;
        this.indexId = indexId;
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
        this.mountPoint = mountPoint;
        this.strRes = strRes;
        this.volumeDeduplicationSupported = volumeDeduplicationSupported;
        this.telemetrySession = telemetrySession;
    }

    @Override
    public String getName() {
        return String.format("%s request-missing", mountPoint.getDisplayName());
    }

    @Override
    public StatisticsAccumulator<BackupProgress, BackupResult> getAccumulator() {
        return accumulator;
    }

    @Override
    public void execute() {
        // Cancellation before the start skips the query and leaves the accumulator's
        // missing-entries list unchanged.
        if (cancellationToken.isCancelled()) {
            return;
        }

        String mountPointDisplayPath = mountPoint.getDisplayPath(File.separator);

        try (NamedThreadScope ignored = new NamedThreadScope("Request Missing Mount Point " + mountPointDisplayPath)) {
            // The start message is a localized string with the display path as its only argument.
            LOGGER.info(strRes.format("ui.backup.started.identify.missing", new Object[]{mountPointDisplayPath}));

            try {
                RangeList missingEntries = backupContext.getMissingEntries(
                        backupContext.getBackupDateInSeconds(),
                        indexId,
                        isVolumeDeduplicationSupported(),
                        telemetrySession);
                // The list is stored only after the query succeeds, so any failure leaves the
                // accumulator as it was.
                accumulator.setOnlineMissingEntriesList(missingEntries);
            } catch (InterruptedIOException ex) {
                throw new PayloadInterruptedException(
                        MessageFormat.format(strRes.getString("cancelled.backup.of.0"),
                                mountPointDisplayPath),
                        ex);
            } catch (IOException | StoragePlatformException ex) {
                // Storage platform errors share the same message key as I/O errors, using the root
                // cause's message as the reason.
                String message = strRes.format(
                        "error.during.backup.of.0.reason.1",
                        new Object[]{mountPointDisplayPath,
                                Throwables.getRootCause(ex).getMessage()});
                throw new PayloadProduceException(message, ex);
            }
        }
    }

    @VisibleForTesting
    boolean isVolumeDeduplicationSupported() {
        // Evaluated on each call, so the answer follows the predicate's current result for this
        // mount point.
        return volumeDeduplicationSupported.test(mountPoint);
    }
}

/*
 * Re-runs estimation for one mount point over the interim index already produced for it. Unless it
 * is cancelled before it starts, execute names the thread after the mount path and resets the
 * accumulator's statistics. It then takes a new visitor from the supplier and passes it every
 * entry read through the output control's interim index reader. Cancellation is checked after each
 * entry and raised as PayloadInterruptedException, which is also thrown for interrupted I/O. Any
 * other I/O failure becomes PayloadProduceException carrying the root cause's message.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.function.Supplier;

public class MountPointInclusionEstimateMissingBackupCalculation
        implements MountPointCalculation<BackupProgress, BackupResult> {

    private final BackupAccumulator accumulator;
    private final CancellationToken cancellationToken;
    private final Supplier<IndexEntryVisitor> indexEntryVisitorSupplier;

    private final StringResource strRes;
    private final TreePath mountPoint;

    private final MountPointBackupOutputControl mountOutput;

    public MountPointInclusionEstimateMissingBackupCalculation(
            TreePath mountPoint,
            BackupAccumulator accumulator,
            CancellationToken cancellationToken,
            MountPointBackupOutputControl mountOutput,
            Supplier<IndexEntryVisitor> indexEntryVisitorSupplier,
            StringResource strRes) {
        this.mountPoint = mountPoint;
        this.mountOutput = mountOutput;
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
        this.indexEntryVisitorSupplier = indexEntryVisitorSupplier;
        this.strRes = strRes;
    }

    @Override
    public String getName() {
        return String.format("%s missing-estimation", mountPoint.getDisplayName());
    }

    @Override
    public StatisticsAccumulator<BackupProgress, BackupResult> getAccumulator() {
        return accumulator;
    }

    /**
     * Resets the statistics and passes every entry of the interim index to a fresh visitor.
     */
    @Override
    public void execute() {
        // Cancellation before the start returns quietly, without resetting statistics or opening
        // the index.
        if (cancellationToken.isCancelled()) {
            return;
        }

        String mountPointDisplayPath = mountPoint.getDisplayPath(File.separator);

        try (NamedThreadScope ignored = new NamedThreadScope("Re-estimate Mount Point " + mountPointDisplayPath)) {
            // Statistics are cleared before any entry is visited, so this pass does not add to
            // figures already held by the accumulator.
            accumulator.resetStatisticsAccumulators();

            // A new visitor is fetched on every execute, so no visitor state carries over between
            // runs.
            IndexEntryVisitor indexEntryVisitor = indexEntryVisitorSupplier.get();
            try {
                processEntries(indexEntryVisitor);
            } catch (InterruptedIOException ex) {
                throw new PayloadInterruptedException(
                        MessageFormat.format(strRes.getString("cancelled.backup.of.0"),
                                mountPointDisplayPath),
                        ex);
            } catch (IOException ex) {
                // The root cause's message is used, so a wrapped failure shows its underlying
                // reason rather than the outer wrapper's text.
                String message = strRes.format(
                        "error.during.backup.of.0.reason.1",
                        new Object[]{mountPointDisplayPath,
                                Throwables.getRootCause(ex).getMessage()});
                throw new PayloadProduceException(message, ex);
            }
        }
    }

    private void processEntries(IndexEntryVisitor payloadProducer) throws IOException {
        // Try-with-resources closes the reader on normal end, I/O failure and cancellation alike.
        try (IndexSequentialReader hashIndexReader = mountOutput.getIndexReader()) {
            IndexEntry entry;
            // A null entry marks the end of the index; an empty index makes no visitor calls and
            // no per-entry cancellation checks.
            while ((entry = hashIndexReader.readEntry()) != null) {
                entry.accept(payloadProducer);
                // The check runs after an entry is handled, so an entry already being visited is
                // finished before the run stops.
                checkCancellation();
            }
        }
    }

    private void checkCancellation() {
        try {
            checkCancellationToken();
        } catch (BackupCancelledException ex) {
            // The cancellation is rethrown as PayloadInterruptedException, the same type execute
            // uses for interrupted I/O.
            throw new PayloadInterruptedException(ex);
        }
    }

    private void checkCancellationToken() throws BackupCancelledException {
        if (cancellationToken.isCancelled()) {
            // The exception is built from the string resources and the token itself.
            throw new BackupCancelledException(strRes, cancellationToken);
        }
    }
}

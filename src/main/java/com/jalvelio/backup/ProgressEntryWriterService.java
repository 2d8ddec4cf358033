/*
 * Throttles progress reporting: each writeEntry overload returns early until the progress timer
 * has expired, then reads four counters from the shared accumulator and writes them only if at
 * least one differs from the values recorded on the previous expired call. Both overloads share
 * the same last-seen fields and the same timer, so a write through one overload makes an
 * immediately following call through the other see no change and skip. The timer is reset only
 * after a write; when nothing changed it stays expired, so the very next call checks the counters
 * again.
 */
package com.jalvelio.backup;

import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.snapshot.PayloadEntryWriter;
import com.jalvelio.snapshot.SmokeSignalWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes progress entries to smoke signal file and snapshot channel.
 */
public class ProgressEntryWriterService implements ProgressEntryWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressEntryWriterService.class);
    private final TimeoutTimer progressTimer;
    private final SmokeSignalsAccumulator smokeSignalsAccumulator;

    /**
     * Last-seen values start at -1 so that the first expired call reports a change unless the
     * accumulator itself returns -1 for all four counters.
     */
    private long processedSize = -1;
    private int processedFileCount = -1;
    private long totalProcessedSize = -1;
    private int totalProcessedFileCount = -1;

    /**
     * Constructor.
     * @param progressTimer
     *              the progress timer
     * @param smokeSignalsAccumulator
     *              the accumulator
     */
    public ProgressEntryWriterService(TimeoutTimer progressTimer, SmokeSignalsAccumulator smokeSignalsAccumulator) {
        this.progressTimer = progressTimer;
        this.smokeSignalsAccumulator = smokeSignalsAccumulator;
    }

    /**
     * Checks the current progress at most once per expiry of the progress timer.
     */
    @Override
    public void writeEntry(SmokeSignalWriter writer) throws IOException {
        // While the timer is running nothing is read and the last-seen values stay as they were,
        // so any change made between expiries is still reported at the next expired call.
        if (!progressTimer.expired()) {
            return;
        }

        final long currentProcessedSize = smokeSignalsAccumulator.getCurrentProcessedSize();
        final int currentProcessedCount = smokeSignalsAccumulator.getCurrentProcessedCount();
        final long totalProgressSize = smokeSignalsAccumulator.getTotalProgressSize();
        final int totalProgressCount = smokeSignalsAccumulator.getTotalProgressCount();

        if (hasAnythingChanged(currentProcessedSize, currentProcessedCount, totalProgressSize, totalProgressCount)) {
            LOGGER.trace("Sending payload progress entry: size={}/{} files={}/{}", currentProcessedSize, totalProgressSize, currentProcessedCount, totalProgressCount);
            writer.writeProgressEntry(currentProcessedSize, currentProcessedCount, totalProgressSize, totalProgressCount);
            progressTimer.reset();
        }
    }

    @Override
    public void writeEntry(PayloadEntryWriter writer) throws IOException {
        // Same gating and change check as the smoke signal overload; only the writer method and
        // the trace message differ.
        if (!progressTimer.expired()) {
            return;
        }

        final long currentProcessedSize = smokeSignalsAccumulator.getCurrentProcessedSize();
        final int currentProcessedCount = smokeSignalsAccumulator.getCurrentProcessedCount();
        final long totalProgressSize = smokeSignalsAccumulator.getTotalProgressSize();
        final int totalProgressCount = smokeSignalsAccumulator.getTotalProgressCount();

        if (hasAnythingChanged(currentProcessedSize, currentProcessedCount, totalProgressSize, totalProgressCount)) {
            LOGGER.trace("Sending payload progress chunk.");
            writer.writeProgressChunk(currentProcessedSize, currentProcessedCount, totalProgressSize, totalProgressCount);
            progressTimer.reset();
        }
    }

    /**
     * Compares and then always overwrites the last-seen values, so two calls with the same numbers
     * return true and then false. Example: stored size 100, current size 150 gives true and stores
     * 150; a second call with 150 gives false.
     */
    private boolean hasAnythingChanged(long currentProcessedSize, int currentProcessedCount, long totalProgressSize, int totalProgressCount) {
        boolean hasChanged = processedSize != currentProcessedSize || processedFileCount != currentProcessedCount
                || totalProcessedSize != totalProgressSize || totalProcessedFileCount != totalProgressCount;

        processedSize = currentProcessedSize;
        processedFileCount = currentProcessedCount;
        totalProcessedSize = totalProgressSize;
        totalProcessedFileCount = totalProgressCount;

        return hasChanged;
    }
}

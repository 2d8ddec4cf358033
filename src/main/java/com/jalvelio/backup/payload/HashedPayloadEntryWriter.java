/*
 * Entry writer that stores no payload data. Each entry callback only copies the current processed
 * size and file count from the SmokeSignalsAccumulator into the BackupAccumulator's payload
 * progress, then returns 0. It reports the primary flag given at construction and does not ask for
 * data on unchanged entries. Callers can run items through the usual entry sequence while only
 * progress is updated.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.SmokeSignalsAccumulator;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.nio.ByteBuffer;

class HashedPayloadEntryWriter implements MountPointPayloadEntryWriter {

    private final boolean primary;
    private final SmokeSignalsAccumulator smokeSignalsAccumulator;
    private final BackupAccumulator accumulator;

    HashedPayloadEntryWriter(boolean primary, SmokeSignalsAccumulator smokeSignalsAccumulator, BackupAccumulator accumulator) {
        this.primary = primary;
        this.smokeSignalsAccumulator = smokeSignalsAccumulator;
        this.accumulator = accumulator;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
        serviceSmokeSignals();
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        serviceSmokeSignals();
        // Returns 0 bytes written because nothing is kept.
        return 0;
    }

    @Override
    public int writeEntryData(
            int read,
            ByteBuffer chunk,
            int block1Len,
            Hash footprint1,
            int block2Len,
            Hash footprint2,
            byte[] prevFootprint1,
            byte[] prevFootprint2
    ) {
        serviceSmokeSignals();
        return 0;
    }

    @Override
    public int writeEntryEnd(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        serviceSmokeSignals();
        return 0;
    }

    @Override
    public int entryCorrupt(int currentItemId) {
        serviceSmokeSignals();
        return 0;
    }

    @Override
    public int entryStopped(int currentItemId) {
        serviceSmokeSignals();
        return 0;
    }

    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        serviceSmokeSignals();
        return 0;
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        // false lets callers skip supplying data for entries that are unchanged.
        return false;
    }

    /**
     * Overwrites both progress values with the latest counters on every call; nothing is summed
     * here, so repeated calls are harmless.
     */
    private void serviceSmokeSignals() {
        accumulator.getProcessed().getPayloadProgress().setCurrentProcessedPosition(smokeSignalsAccumulator.getCurrentProcessedSize());
        accumulator.getProcessed().getPayloadProgress().setCurrentProcessedFileCount(smokeSignalsAccumulator.getCurrentProcessedCount());
    }
}

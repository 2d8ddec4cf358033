/*
 * Writes each entry's full content. createPayloadEntryWriter opens a new entry through
 * FullPayloadEntryFactory. Both writeEntryData overloads send raw bytes as a data chunk to the
 * inherited payloadEntryWriter, timed under "writing output". Corrupt and stopped entries are
 * recorded in the MissingEntryTracker and then reverted. Unchanged entries are closed through
 * writeEntryEnd, and writeRequiresChunkForUnchangedEntries returns true so callers supply their
 * data too. Write failures mark the shared failure token before being rethrown as unchecked
 * payload exceptions.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.Tracker;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.compression.Chunk;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class FullMountPointPayloadEntryWriter extends AbstractMountPointPayloadEntryWriter {

    private final FullPayloadEntryFactory fullEntryFactory;
    private final MissingEntryTracker missingEntryTracker;
    private final BackupPerformance performanceService;

    public FullMountPointPayloadEntryWriter(
            boolean primary,
            UUID payloadId,
            FullPayloadEntryFactory fullEntryFactory,
            MountPointPayloadWriter payloadWriter,
            MissingEntryTracker missingEntryTracker,
            FailureToken failureToken,
            BackupPerformance performanceService
    ) {
        super(primary, payloadId, payloadWriter, failureToken);
        this.fullEntryFactory = fullEntryFactory;
        this.missingEntryTracker = missingEntryTracker;
        this.performanceService = performanceService;
    }

    /**
     * @param currentItemId Current item id of the item that is being processed.
     */
    @Override
    protected PatchPayloadEntryWriter createPayloadEntryWriter(int currentItemId, Thumbprint patchThumbprint) throws IOException {
        // The patch thumbprint is ignored; each entry is started from the item id alone.
        return fullEntryFactory.startFullPayloadEntry(currentItemId);
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        // try-with-resources closes the tracker on both return and exception, so time spent in a
        // failing write is still measured.
        try (Tracker ignored = performanceService.track("writing output")) {
            return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(dataOffset, dataLength, data));
        } catch (InterruptedIOException ex) {
            failureToken.fail(ex);
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            failureToken.fail(ex);
            throw new PayloadProduceException(ex);
        }
    }

    @Override
    public int writeEntryData(
            int read,
            final ByteBuffer chunk,
            int block1Len,
            Hash footprint1,
            int block2Len,
            Hash footprint2,
            byte[] prevFootprint1,
            byte[] prevFootprint2
    ) {
        // Block lengths and footprints are unused; the first `read` bytes of the buffer's backing
        // array, starting at index 0, are written regardless of the buffer's position, so the
        // buffer must expose an array.
        return writeEntryData(0, read, chunk.array());
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        return true;
    }

    /* states: corrupt, stopped, unchanged */

    /**
     * Records the item as corrupt and reverts the entry.
     */
    @Override
    public int entryCorrupt(int currentItemId) {
        // Recorded in the tracker, then reverted; the method always returns 0.
        missingEntryTracker.entryCorrupt(currentItemId);

        revertEntry();

        return 0;
    }

    /**
     * Records the item as stopped and reverts the entry.
     */
    @Override
    public int entryStopped(int currentItemId) {
        // Same sequence as entryCorrupt, but the tracker records the item as stopped.
        missingEntryTracker.entryStopped(currentItemId);
        revertEntry();

        return 0;
    }

    /**
     * Because this writer requires chunks for unchanged entries, their data has already been
     * written, so the entry is closed like any other; the result of writeEntryEnd is discarded and
     * 0 is returned.
     */
    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        // Use regular method to finish the entry
        writeEntryEnd(currentItemId, thumbprint, hardLinkTracker);

        return 0;
    }
}

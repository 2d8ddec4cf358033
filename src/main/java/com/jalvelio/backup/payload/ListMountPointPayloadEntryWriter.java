/*
 * Fans each entry writer call out to a list of writers in list order, telling a primary writer
 * apart from secondaries. handleSecondaryErrors runs every call and keeps the size returned by the
 * primary. A PayloadProduceException from a primary is rethrown, while a secondary that throws it
 * is logged and dropped for all later calls. writeEntryEnd also captures
 * MissingItemModifiedException per writer and rethrows it only after every writer has run. The
 * composite always reports itself as primary.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MountPointPayloadEntryWriter implementation, which multiplexes calls to multiple other MountPointPayloadEntryWriters.
 */
class ListMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListMountPointPayloadEntryWriter.class);

    private final List<MountPointPayloadEntryWriter> writers;
    /**
     * Scratch list, cleared at the start of each call; failed secondaries are collected here and
     * removed after the loop, so the writers list is not changed while it is being iterated.
     */
    private final List<MountPointPayloadEntryWriter> failures;

    ListMountPointPayloadEntryWriter(List<MountPointPayloadEntryWriter> writers) {
        // Copied so that dropping failed writers never alters the caller's list.
        this.writers = Lists.newArrayList(writers);
        failures = Lists.newArrayListWithCapacity(writers.size());
    }

    @Override
    public boolean isPrimary() {
        return true;
    }

    /**
     * Returns the size from the last primary writer that succeeded, or 0 if there is none. For
     * example, a primary returning 120 and a secondary returning 80 give 120.
     */
    private int handleSecondaryErrors(WriterIntFunction function) {
        int size = 0;
        failures.clear();
        for (MountPointPayloadEntryWriter writer : writers) {
            try {
                int patchSize = function.apply(writer);
                if (writer.isPrimary()) {
                    size = patchSize;
                }
            } catch (PayloadProduceException ex) {
                if (writer.isPrimary()) {
                    // A primary failure ends the loop: later writers are not called, and
                    // secondaries that failed earlier in this call are not removed, since
                    // removeAll is not reached.
                    throw ex;
                }
                LOGGER.debug("non-primary channel writer failed", ex);
                failures.add(writer);
            }
        }

        // Removal is permanent, so a secondary that fails once receives no further calls from this
        // composite.
        writers.removeAll(failures);
        return size;
    }

    @Override
    public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
        handleSecondaryErrors(writer -> {
            writer.writeEntryStart(currentItemId, patchThumbprint);
            return 0;
        });
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        return handleSecondaryErrors(writer -> writer.writeEntryData(dataOffset, dataLength, data));
    }

    @Override
    public int writeEntryData(int read, ByteBuffer chunk, int block1Len, Hash footprint1, int block2Len,
            Hash footprint2, byte[] prevFootprint1, byte[] prevFootprint2) {
        return handleSecondaryErrors(writer -> writer.writeEntryData(read, chunk, block1Len, footprint1, block2Len,
                                                                     footprint2, prevFootprint1, prevFootprint2));
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        // True when any remaining writer needs the chunk; secondaries dropped earlier no longer
        // count.
        return writers.stream().anyMatch(MountPointPayloadEntryWriter::writeRequiresChunkForUnchangedEntries);
    }

    @Override
    public int writeEntryEnd(int currentItemId, Thumbprint thumbprint,
            HardLinkTracker hardLinkTracker) throws MissingItemModifiedException {
        // WriterIntFunction cannot throw the checked exception, so the handler catches it per
        // writer and lets the loop reach every writer.
        MissingItemModifiedExceptionHandler handler = new MissingItemModifiedExceptionHandler(
                writer -> writer.writeEntryEnd(currentItemId, thumbprint, hardLinkTracker));

        int size = handleSecondaryErrors(handler);
        // If several writers threw, only the last captured exception is rethrown, and the size
        // from this call is discarded.
        handler.rethrow();
        return size;
    }

    @Override
    public int entryCorrupt(int currentItemId) {
        return handleSecondaryErrors(writer -> writer.entryCorrupt(currentItemId));
    }

    @Override
    public int entryStopped(int currentItemId) {
        return handleSecondaryErrors(writer -> writer.entryStopped(currentItemId));
    }

    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        return handleSecondaryErrors(writer -> writer.entryUnchanged(currentItemId, thumbprint, hardLinkTracker));
    }

    private interface WriterIntFunction {
        int apply(MountPointPayloadEntryWriter writer);
    }

    private interface WriterIntFunctionThrowsMissingItemModified {
        int apply(MountPointPayloadEntryWriter writer) throws MissingItemModifiedException;
    }

    static class MissingItemModifiedExceptionHandler implements WriterIntFunction {
        private final WriterIntFunctionThrowsMissingItemModified function;

        private MissingItemModifiedException exception;

        MissingItemModifiedExceptionHandler(WriterIntFunctionThrowsMissingItemModified function) {
            this.function = function;
        }

        void rethrow() throws MissingItemModifiedException {
            if (exception != null) {
                throw exception;
            }
        }

        @Override
        public int apply(MountPointPayloadEntryWriter writer) {
            try {
                return function.apply(writer);
            } catch (MissingItemModifiedException ex) {
                // Keeps the latest exception and reports 0 as that writer's size; if the writer is
                // primary, that 0 becomes the loop's size.
                exception = ex;
                return 0;
            }
        }
    }
}

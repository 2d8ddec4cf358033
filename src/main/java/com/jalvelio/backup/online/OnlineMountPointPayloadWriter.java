/*
 * Writes the entries of one payload into a PayloadWriter. It picks a patch-capable or a full-only
 * entry writer and keeps the payload alive with progress and heartbeat entries. Both entry writer
 * kinds call back into startFullPayloadEntry or startPatchPayloadEntry. These wrap the
 * PayloadWriter's new entry in a PatchPayloadEntryWriter that shares this writer's capturer,
 * heartbeat timer and progress entry writer. serviceSmokeSignals writes a progress entry and then,
 * only if the heartbeat timer has expired, a heartbeat entry. The no-op entry writer calls it on
 * every event instead of writing data. writeEndOfEntries ends the entry stream, and close then
 * closes the PayloadWriter and the performance recorder.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.Capturer;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.ProgressEntryWriter;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.payload.AbstractMountPointPayloadWriter;
import com.jalvelio.backup.payload.FullMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchPayloadEntryWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadWriter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Online mount point payload writer.
 */
class OnlineMountPointPayloadWriter extends AbstractMountPointPayloadWriter {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(OnlineMountPointPayloadWriter.class);

    /**
     * Shared by every entry writer created here.
     */
    private final UUID payloadId;
    private final PayloadWriter writer;
    /**
     * Given to each PatchPayloadEntryWriter, so small-file content can be buffered before it
     * reaches the network stream.
     */
    private final Capturer capturer;
    /**
     * The same instance the session received, reset here after each heartbeat entry.
     */
    private final TimeoutTimer heartbeatTimer;
    private final ProgressEntryWriter progressEntryWriter;
    private final BackupPerformance backupPerformance;

    /**
     * Creates a new online mount point payload writer.
     *
     * @param strRes          string resources
     * @param primary         whether this writer is primary
     * @param channelId       payload channel ID
     * @param payloadId       payload ID
     * @param writer          payload writer
     * @param capturer        capture buffer
     * @param heartbeatTimer  timer used for heartbeat entries
     */
    OnlineMountPointPayloadWriter(final StringResource strRes,
                                  final boolean primary,
                                  final UUID channelId,
                                  final UUID payloadId,
                                  final PayloadWriter writer,
                                  final Capturer capturer,
                                  final TimeoutTimer heartbeatTimer,
                                  final ProgressEntryWriter progressEntryWriter,
                                  final BackupPerformance backupPerformance) {
        super(strRes, primary, channelId);
        this.payloadId = payloadId;
        this.writer = writer;
        this.capturer = capturer;
        this.heartbeatTimer = heartbeatTimer;
        this.progressEntryWriter = progressEntryWriter;
        this.backupPerformance = backupPerformance;
    }

    @Override
    protected MountPointPayloadEntryWriter createNoOpEntryWriter() {
        return new KeepAliveMountPointPayloadEntryWriter();
    }

    /**
     * Example: with OptionalInt.of(7) the patch writer is returned and can start full or patch
     * entries. With OptionalInt.empty() the full writer is returned and can start only full
     * entries.
     */
    @Override
    protected MountPointPayloadEntryWriter createNormalEntryWriter(final OptionalInt baseItemId) {
        if (baseItemId.isPresent()) {
            // Missing-entry tracking and failure tokens are both disabled for online payloads.
            return new PatchMountPointPayloadEntryWriter(
                    isPrimary(), payloadId, this::startFullPayloadEntry,
                    this::startPatchPayloadEntry, this,
                    MissingEntryTracker.DISABLED, FailureToken.DISABLED, backupPerformance);
        }
        return new FullMountPointPayloadEntryWriter(
                isPrimary(), payloadId, this::startFullPayloadEntry, this,
                MissingEntryTracker.DISABLED, FailureToken.DISABLED, backupPerformance);
    }

    /**
     * The PayloadWriter entry is started before the wrapper is built, so the wrapper always
     * receives an entry that is already open.
     */
    private PatchPayloadEntryWriter startFullPayloadEntry(final int itemId) {
        return new PatchPayloadEntryWriter(writer, writer.startFullPayloadEntry(itemId),
                                           capturer, heartbeatTimer, progressEntryWriter);
    }

    private PatchPayloadEntryWriter startPatchPayloadEntry(final int itemId,
                                                           final Thumbprint thumbprint)
            throws IOException {
        // Starts a patch entry against the given thumbprint. Unlike the full variant, this one
        // declares IOException.
        return new PatchPayloadEntryWriter(writer, writer.startPatchPayloadEntry(itemId, thumbprint),
                                           capturer, heartbeatTimer, progressEntryWriter);
    }

    /**
     * Writes thumbprint entry.
     *
     * @param thumbprint thumbprint
     */
    @Override
    public void writeThumbprintEntry(final Thumbprint thumbprint) throws IOException {
        // Goes straight into the payload stream, with no capture or smoke-signal step.
        writer.writeThumbprintEntry(thumbprint);
    }

    /**
     * Writes reference entry.
     *
     * @param itemId       item ID
     * @param missingPayloadReferences map from missing payload IDs to payload references
     */
    @Override
    public void writeReferenceEntry(final int itemId,
                                    final Map<UUID, PayloadEntryReference> missingPayloadReferences) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     *
     * Writes a progress entry and, if the heartbeat interval has elapsed, a heartbeat entry
     * to the payload.
     */
    @SuppressWarnings("BooleanParameter")
    @Override
    public void serviceSmokeSignals() throws IOException {
        // The progress entry is always written first. The heartbeat follows only when its timer
        // has expired, so a call can add zero, one or two entries.
        writeProgressEntry();
        serviceHeartbeat();
    }

    private void serviceHeartbeat() throws IOException {
        // If the timer has not expired, nothing is written. At most one heartbeat is written per
        // call.
        if (!heartbeatTimer.expired()) {
            return;
        }
        LOGGER.debug("Sending payload heartbeat entry.");
        writer.writeHeartbeatEntry();
        // The reset comes only after a successful write, so if writeHeartbeatEntry throws, the
        // timer stays expired and the next call tries again.
        heartbeatTimer.reset();
    }

    private void writeProgressEntry() throws IOException {
        // The PayloadWriter is passed in so the progress entry lands in this payload's stream.
        progressEntryWriter.writeEntry(writer);
    }

    /**
     * Skipped entries leave no trace in an online payload.
     */
    @Override
    public void entrySkipped(int baseItemId, int currentId) {}

    @Override
    public void writeEndOfEntries() throws IOException {
        writer.writeEndOfEntries();
    }

    /**
     * Closes the payload writer.
     */
    @Override
    public void close() throws IOException {
        LOGGER.debug("Closing mount point payload writer.");
        // finally closes backupPerformance even when closing the PayloadWriter throws, and the
        // writer's exception still propagates.
        try {
            writer.close();
        } finally {
            backupPerformance.close();
        }
    }

    /**
     * Entry writer used when nothing is to be written. Each callback only services smoke signals,
     * and each int-returning callback returns 0.
     */
    private class KeepAliveMountPointPayloadEntryWriter
            implements MountPointPayloadEntryWriter {

        @Override
        public boolean isPrimary() {
            return OnlineMountPointPayloadWriter.this.isPrimary();
        }

        /**
         * InterruptedIOException is caught before IOException because it is a subclass.
         * Interruption becomes PayloadInterruptedException and any other I/O failure becomes
         * PayloadProduceException, as the interface methods declare no checked exceptions.
         */
        private void beat() {
            try {
                OnlineMountPointPayloadWriter.this.serviceSmokeSignals();
            } catch (InterruptedIOException ex) {
                throw new PayloadInterruptedException(ex);
            } catch (IOException ex) {
                throw new PayloadProduceException(ex);
            }
        }

        @Override
        public void writeEntryStart(final int currentItemId, final Thumbprint patchThumbprint) {
            beat();
        }

        @Override
        public int writeEntryData(final int dataOffset, final int dataLength,
                                  final byte[] buf) {
            beat();
            return 0;
        }

        @Override
        public int writeEntryData(int read, ByteBuffer chunk,
                                  int block1Len, Hash footprint1, int block2Len, Hash footprint2,
                                  byte[] prevFootprint1, byte[] prevFootprint2) {
            beat();
            return 0;
        }

        @Override
        public int writeEntryEnd(final int currentItemId, final Thumbprint thumbprint,
                                 final HardLinkTracker hardLinkTracker) {
            beat();
            return 0;
        }

        @Override
        public int entryCorrupt(final int currentItemId) {
            beat();
            return 0;
        }

        @Override
        public int entryStopped(final int currentItemId) {
            beat();
            return 0;
        }

        @Override
        public int entryUnchanged(final int currentItemId,
                                  final Thumbprint thumbprint,
                                  final HardLinkTracker hardLinkTracker) {
            beat();
            return 0;
        }

        /**
         * Returning false tells callers that this writer needs no chunk for unchanged entries.
         */
        @Override
        public boolean writeRequiresChunkForUnchangedEntries() {
            return false;
        }
    }
}

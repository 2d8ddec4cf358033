/*
 * Base writer for one mount point's payload entries. writeEntryStart asks the subclass for a
 * per-item PatchPayloadEntryWriter and writes its header. writeEntryEnd finishes that writer,
 * records the thumbprint and a reference through the payload writer, and registers the reference
 * with the hard link tracker. revertEntry rolls back an open entry instead. The per-item writer is
 * state shared by these calls and is cleared after end or revert, and each failure is recorded on
 * the failure token before an unchecked payload exception is thrown.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.UUID;

abstract class AbstractMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {
    private final boolean primary;
    private final UUID payloadId;
    protected final MountPointPayloadWriter payloadWriter;
    protected final FailureToken failureToken;

    /**
     * Non-null only between a successful writeEntryStart and the following writeEntryEnd or
     * revertEntry; each start replaces it.
     */
    PatchPayloadEntryWriter payloadEntryWriter = null;

    AbstractMountPointPayloadEntryWriter(boolean primary, UUID payloadId, MountPointPayloadWriter payloadWriter, FailureToken failureToken) {
        this.primary = primary;
        this.payloadId = payloadId;
        this.payloadWriter = payloadWriter;
        this.failureToken = failureToken;
    }

    public boolean isPrimary() {
        return primary;
    }

    protected abstract PatchPayloadEntryWriter createPayloadEntryWriter(int currentItemId, Thumbprint patchThumbprint) throws IOException;

    public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
        // Failures are recorded on the failure token before being rethrown
        try  {
            payloadEntryWriter = createPayloadEntryWriter(currentItemId, patchThumbprint);
            payloadEntryWriter.writeHeader();
        } catch (InterruptedIOException ex) {
            failureToken.fail(ex);
            throw new PayloadInterruptedException(ex);
        } catch (Exception ex) {
            failureToken.fail(ex);
            throw new PayloadProduceException(ex);
        }
    }

    public int writeEntryEnd(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        try {
            // Needs a preceding writeEntryStart; without one the field is null and the resulting
            // NullPointerException is reported as a produce failure.
            PayloadEntryReference reference = payloadEntryWriter.writeEndOfPayload();
            payloadWriter.writeThumbprintEntry(thumbprint);
            // The reference is stored under this writer's payload id in a single-entry map.
            payloadWriter.writeReferenceEntry(currentItemId, Collections.singletonMap(payloadId, reference));
            hardLinkTracker.register(payloadId, reference);
            // Returns 0 whenever the entry completes.
            return 0;
        } catch (InterruptedIOException ex) {
            failureToken.fail(ex);
            throw new PayloadInterruptedException(ex);
        } catch (Exception ex) {
            failureToken.fail(ex);
            throw new PayloadProduceException(ex);
        } finally {
            // Cleared even when an exception is thrown, so a later revertEntry finds nothing to
            // revert.
            payloadEntryWriter = null;
        }
    }

    /**
     * When no entry is open, this only clears the field.
     */
    void revertEntry() {
        try {
            if (payloadEntryWriter != null) {
                payloadEntryWriter.revert();
            }
        } catch (InterruptedIOException ex) {
            failureToken.fail(ex);
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            failureToken.fail(ex);
            throw new PayloadProduceException(ex);
        } finally {
            payloadEntryWriter = null;
        }
    }
}

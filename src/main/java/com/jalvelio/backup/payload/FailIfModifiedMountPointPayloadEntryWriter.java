/*
 * Wraps another MountPointPayloadEntryWriter and forwards every call unchanged except
 * writeEntryEnd, which always throws MissingItemModifiedException. Entry start and data writes
 * still reach the wrapped writer. An entry therefore cannot finish through the normal end call.
 * Corrupt, stopped and unchanged outcomes still complete through the wrapped writer.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.nio.ByteBuffer;

public class FailIfModifiedMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {

    private final StringResource strRes;
    private final MountPointPayloadEntryWriter writer;

    /**
     * Package-private, so only code in this package can create the wrapper.
     */
    FailIfModifiedMountPointPayloadEntryWriter(StringResource strRes, MountPointPayloadEntryWriter writer) {
        this.strRes = strRes;
        this.writer = writer;
    }

    @Override
    public boolean isPrimary() {
        return writer.isPrimary();
    }

    @Override
    public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
        writer.writeEntryStart(currentItemId, patchThumbprint);
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        return writer.writeEntryData(dataOffset, dataLength, data);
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
        return writer.writeEntryData(
                read,
                chunk,
                block1Len,
                footprint1,
                block2Len,
                footprint2,
                prevFootprint1,
                prevFootprint2
        );
    }

    @Override
    public int writeEntryEnd(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) throws MissingItemModifiedException  {
        // The wrapped writer's writeEntryEnd is never reached, and data already forwarded for this
        // entry stays with the wrapped writer; callers must handle the exception.
        throw new MissingItemModifiedException(strRes);
    }

    @Override
    public int entryCorrupt(int currentItemId) {
        return writer.entryCorrupt(currentItemId);
    }

    @Override
    public int entryStopped(int currentItemId) {
        return writer.entryStopped(currentItemId);
    }

    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        // Unlike writeEntryEnd, this delegates, so an entry reported as unchanged finishes without
        // an exception.
        return writer.entryUnchanged(currentItemId, thumbprint, hardLinkTracker);
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        return writer.writeRequiresChunkForUnchangedEntries();
    }
}

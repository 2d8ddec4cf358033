/*
 * Entry writer that writes nothing, returns 0 for every size, never asks for chunks of unchanged
 * entries, and reports the primary flag given at construction.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.nio.ByteBuffer;

/**
 * MountPointPayloadEntryWriter implementation, which does not perform any operation.
 */
class NoOpMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {
    private final boolean primary;

    /**
     * As the only primary inside ListMountPointPayloadEntryWriter it makes every composite size 0;
     * as a secondary it never throws, so it is never dropped.
     */
    NoOpMountPointPayloadEntryWriter(boolean primary) {
        this.primary = primary;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        return 0;
    }

    @Override
    public int writeEntryData(int read, ByteBuffer chunk, int block1Len, Hash footprint1, int block2Len,
            Hash footprint2, byte[] prevFootprint1, byte[] prevFootprint2) {
        return 0;
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        // Returning false means this writer never makes the composite's
        // writeRequiresChunkForUnchangedEntries true.
        return false;
    }

    @Override
    public int writeEntryEnd(int currentItemId, Thumbprint thumbprint,
            HardLinkTracker hardLinkTracker) {
        // The override drops the throws clause, so this writer never triggers the composite's
        // MissingItemModifiedException rethrow.
        return 0;
    }

    @Override
    public int entryCorrupt(int currentItemId) {
        return 0;
    }

    @Override
    public int entryStopped(int currentItemId) {
        return 0;
    }

    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        return 0;
    }
}

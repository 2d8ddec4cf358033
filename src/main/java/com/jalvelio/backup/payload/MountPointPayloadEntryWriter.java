/*
 * Per-item payload writer contract. An entry is begun with writeEntryStart and fed through either
 * writeEntryData form. It ends through writeEntryEnd, or is reported as corrupt, stopped or
 * unchanged. The int results are sizes; ListMountPointPayloadEntryWriter reports the primary
 * writer's size and propagates PayloadProduceException only from primary writers.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.nio.ByteBuffer;

/**
 * Interface responsible for writing individual backup items into a backup payload file.
 *
 */
public interface MountPointPayloadEntryWriter {
    boolean isPrimary();
    void writeEntryStart(int currentItemId, Thumbprint patchThumbprint);
    int writeEntryData(int dataOffset, int dataLength, byte[] data);
    int writeEntryData(int read, ByteBuffer chunk, int block1Len, Hash footprint1, int block2Len,
            Hash footprint2, byte[] prevFootprint1, byte[] prevFootprint2);
    boolean writeRequiresChunkForUnchangedEntries();
    int writeEntryEnd(int currentItemId, Thumbprint thumbprint,
            HardLinkTracker hardLinkTracker) throws MissingItemModifiedException;
    int entryCorrupt(int currentItemId);
    int entryStopped(int currentItemId);
    int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker);
}

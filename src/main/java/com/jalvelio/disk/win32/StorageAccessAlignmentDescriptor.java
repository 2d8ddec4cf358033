/*
 * Read-only view over a little-endian buffer of seven ints describing storage alignment: version,
 * size, cache line and sector sizes, and alignment offsets.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class StorageAccessAlignmentDescriptor {

    static final int SIZE_IN_BYTES = 28; //(7 ints)
    protected final ByteBuffer data;

    public StorageAccessAlignmentDescriptor(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Each getter sets an absolute position before reading, at offsets 0 through 24 in steps of 4,
     * so call order doesn't matter. A buffer shorter than 28 bytes makes the later getters throw
     * BufferUnderflowException.
     */
    public int getVersion() {
        data.position(0);
        return data.getInt();
    }

    public int getSize() {
        data.position(4);
        return data.getInt();
    }

    public int getBytesPerCacheLine() {
        data.position(8);
        return data.getInt();
    }

    public int getBytesOffsetForCacheAlignment() {
        data.position(12);
        return data.getInt();
    }

    public int getBytesPerLogicalSector() {
        data.position(16);
        return data.getInt();
    }

    public int getBytesPerPhysicalSector() {
        data.position(20);
        return data.getInt();
    }

    public int getBytesOffsetForSectorAlignment() {
        data.position(24);
        return data.getInt();
    }


}

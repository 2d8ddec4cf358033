/*
 * Converts an ItemRecallInfo to and from the 24-byte little-endian recall buffer: a 16-byte
 * reparse GUID, then the block index and the block count as ints.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class RsRecallFileInformation {

    static final int SIZE_IN_BYTES = 24;

    private RsRecallFileInformation() {
    }

    static byte[] toBytes(ItemRecallInfo recallInfo) {
        byte[] bytes = new byte[SIZE_IN_BYTES];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(InstantDataStubInfo.REPARSE_GUID.toBytes());
        buffer.putInt(recallInfo.getBlockIndex());
        buffer.putInt(recallInfo.getBlockCount());
        return bytes;
    }

    /**
     * The GUID bytes are skipped without being checked. Example: bytes 16–19 of 03 00 00 00 and
     * bytes 20–23 of 02 00 00 00 give index 3 and count 2.
     */
    static ItemRecallInfo fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(16); // skip reparse GUID
        int blockIndex = buffer.getInt();
        int blockCount = buffer.getInt();
        return new ItemRecallInfo(blockIndex, blockCount);
    }
}

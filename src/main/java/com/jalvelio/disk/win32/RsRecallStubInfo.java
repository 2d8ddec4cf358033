/*
 * Holds the hydration end offset and block size that an RsRecallStubInfoParser extracts from
 * reparse point data.
 */
package com.jalvelio.disk.win32;

class RsRecallStubInfo {

    private long hydrationEndOffset;
    private int blockSize;

    RsRecallStubInfo(long hydrationEndOffset, int blockSize) {
        this.hydrationEndOffset = hydrationEndOffset;
        this.blockSize = blockSize;
    }

    public long getHydrationEndOffset() {
        return hydrationEndOffset;
    }

    public int getBlockSize() {
        return blockSize;
    }
}

/*
 * Presents a sequence of data blocks as one byte stream: each block's backing array is read from
 * its data offset for its data size, and the enumerator is asked for the next block once the
 * current one is used up. Closing the stream also closes the enumerator.
 */
package com.jalvelio.datapack.block;

import java.io.IOException;
import java.io.InputStream;

/**
 * A java.io.InputStream implementation over a DataBlockEnumerator
 */
public class DataBlockInputStream extends InputStream {

    private DataBlockEnumerator dataBlockEnumerator;

    /**
     * Null before the first read and again once the enumerator is exhausted; the read methods
     * treat null as end of stream.
     */
    private DataBlock currentBlock;
    private byte[] currentBuf;
    private int currentOfs;
    private int currentEndOfs;

    public DataBlockInputStream(DataBlockEnumerator dataBlockEnumerator) {
        this.dataBlockEnumerator = dataBlockEnumerator;
        if (dataBlockEnumerator == null) {
            throw new NullPointerException("A Data Block Stream needs a non-empty data block enumerator");
        }
    }

    /**
     * Advances to the next block that still has unread bytes, skipping empty blocks; the read
     * methods call it before copying so the cursor always points at readable data.
     */
    private void block() {
        while (currentBlock == null || currentOfs > currentEndOfs) {
            if (!dataBlockEnumerator.hasMoreElements()) {
                currentBlock = null;
                return;
            }
            currentBlock = dataBlockEnumerator.nextElement();
            currentOfs = currentBlock.getDataOffset();
            // currentEndOfs is inclusive: a block at offset 4 with 10 bytes ends at 13. A zero-size
            // block gives an end below the offset, so the loop skips it.
            currentEndOfs = currentOfs + currentBlock.getDataSizeBytes() - 1;
            // Reads straight from the buffer's backing array, so each block needs an array-backed
            // ByteBuffer.
            currentBuf = currentBlock.getDataBuffer().array();
            // The last data byte must lie inside the array, or later reads would index past it.
            if (currentEndOfs >= currentBuf.length) {
                throw new IllegalStateException("Data block buffer size is too small. It does not correspond with the data size");
            }
        }
    }

    @Override
    public int read() throws IOException {
        block();
        if (currentBlock == null)
            return -1;
        // Masks to 0..255 so a byte such as 0xFF is returned as 255 rather than -1, which would
        // signal end of stream.
        return currentBuf[currentOfs++] & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        block();
        if (currentBlock == null)
            return -1;
        int c = 0;
        while (c<len && currentBlock!=null) {
            // Copies what is left of the current block or what the caller still wants, whichever
            // is smaller: with 3 bytes left and 10 wanted, 3 are copied and block() loads the next
            // block.
            int minlen = Math.min(currentEndOfs-currentOfs+1, len-c);
            System.arraycopy(currentBuf, currentOfs, b, off+c, minlen);
            currentOfs+=minlen;
            c+=minlen;
            block();
        }
        return c;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The enumerator is closed even if the superclass close throws.
            dataBlockEnumerator.close();
        }
    }
}

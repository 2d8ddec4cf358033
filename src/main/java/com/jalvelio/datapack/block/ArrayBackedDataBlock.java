package com.jalvelio.datapack.block;

import java.nio.ByteBuffer;

/**
 * A {@link DataBlock} which wraps a byte array. This data block is suitable
 * for arrays up to {@link Integer#MAX_VALUE} bytes in length.
 */
public final class ArrayBackedDataBlock implements DataBlock {
    private final ByteBuffer b;
    private final int len;
    private final int off;

    private ArrayBackedDataBlock(final byte[] b, final int off, final int len) {

        if (off + len > b.length) {
            throw new IllegalArgumentException("Buffer too small");
        }
        this.b = ByteBuffer.wrap(b);
        this.len = len;
        this.off = off;
    }

    /**
     * Wrap a byte array in a {@link DataBlock} instance.
     * 
     * @param b   The buffer to wrap.
     * @param off Offset of data block content.
     * @param len Length of data block.
     * @return The wrapping data block.
     */
    public static final ArrayBackedDataBlock wrap(final byte[] b, final int off, final int len) {
        return new ArrayBackedDataBlock(b, off, len);
    }

    @Override
    public int getDataSizeBytes() {
        return len;
    }

    @Override
    public int getDataOffset() {
        return off;
    }

    @Override
    public ByteBuffer getDataBuffer() {
        return b;
    }

}

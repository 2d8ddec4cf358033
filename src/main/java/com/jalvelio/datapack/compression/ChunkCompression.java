/*
 * Abstract codec tagged with a ChunkFormatType that compresses or decompresses a byte range into a
 * caller-supplied output array at an offset, returning a byte count. Subclasses also report a
 * worst-case compressed size for a given input length.
 */
package com.jalvelio.datapack.compression;

import com.jalvelio.datapack.ChunkFormatType;

public abstract class ChunkCompression {

    private final ChunkFormatType dataFormat;

    public ChunkCompression(final ChunkFormatType dataFormat) {
        this.dataFormat = dataFormat;
    }

    public ChunkFormatType getDataFormat() {
        return dataFormat;
    }

    public abstract int getMaxCompressedSize(int inputLength);

    public abstract int compress(
            byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset
    );

    public abstract int decompress(
            byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset
    );

}

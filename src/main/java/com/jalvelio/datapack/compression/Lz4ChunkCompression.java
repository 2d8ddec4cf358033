/*
 * LZ4 codec whose ChunkFormatType.LZ4 tag is what DataPackOutputChannel's constructor requires.
 * Its size bound, compress and decompress all delegate directly to the single Lz4Compression
 * instance held by each object.
 */
package com.jalvelio.datapack.compression;

import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.lz4.Lz4Compression;

public class Lz4ChunkCompression extends ChunkCompression {

    private final Lz4Compression lz4 = new Lz4Compression();

    public Lz4ChunkCompression() {
        super(ChunkFormatType.LZ4);
    }

    @Override
    public int getMaxCompressedSize(final int inputLength) {
        return lz4.getMaxCompressedSize(inputLength);
    }

    @Override
    public int compress(
            final byte[] input, final int inputOffset, final int inputLength,
            final byte[] output, final int outputOffset
    ) {
        return lz4.compress(input, inputOffset, inputLength, output, outputOffset);
    }

    @Override
    public int decompress(
            final byte[] input, final int inputOffset, final int inputLength,
            final byte[] output, final int outputOffset
    ) {
        return lz4.decompress(input, inputOffset, inputLength, output, outputOffset);
    }

}

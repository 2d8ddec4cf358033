/*
 * Deflate codec tagged ZFILE, built on java.util.zip. Each compress or decompress call creates its
 * own Deflater or Inflater, so no codec state carries over between calls.
 */
package com.jalvelio.datapack.compression;

import com.jalvelio.datapack.ChunkFormatType;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflateChunkCompression extends ChunkCompression {

    private final int compressionLevel;

    public DeflateChunkCompression(final int compressionLevel) {
        super(ChunkFormatType.ZFILE);
        this.compressionLevel = compressionLevel;
    }

    @Override
    public int getMaxCompressedSize(final int inputLength) {
        return inputLength;
    }

    @Override
    public int compress(
            final byte[] input, final int inputOffset, final int inputLength,
            final byte[] output, final int outputOffset
    ) {
        // The Deflater is ended in the finally block so its native resources are released even
        // when deflate throws.
        final Deflater deflater = new Deflater();
        try {
            deflater.setLevel(compressionLevel);
            deflater.setInput(input, inputOffset, inputLength);
            deflater.finish();
            int compressedSize = 0;
            int from = outputOffset;
            // Output space runs from outputOffset to the end of the array; the loop stops when
            // deflation finishes or that space is used up, returning the bytes written so far.
            int len = output.length - outputOffset;
            while (true) {
                if (deflater.finished()) {
                    return compressedSize;
                }
                // deflate returns the bytes it produced in this call, so the write offset,
                // remaining space and total all advance by that amount.
                final int compressed = deflater.deflate(output, from, len);
                compressedSize += compressed;
                from += compressed;
                len -= compressed;
                if (len == 0) {
                    return compressedSize;
                }
            }
        } finally {
            deflater.end();
        }
    }

    @Override
    public int decompress(
            final byte[] input, final int inputOffset, final int inputLength,
            final byte[] output, final int outputOffset
    ) {
        final Inflater inflater = new Inflater();
        inflater.setInput(input, inputOffset, inputLength);
        // Counts bytes written past outputOffset; the final value is the decompressed length
        // returned.
        int from = 0;
        int len = output.length - outputOffset;
        while (true) {
            if (inflater.finished()) {
                break;
            }
            try {
                final int inflated = inflater.inflate(output, outputOffset + from, len);
                // A call that produces nothing, for instance when input is exhausted, ends the
                // loop instead of spinning forever.
                if (inflated == 0) {
                    break;
                }
                from += inflated;
                len -= inflated;
            } catch (final DataFormatException ex) {
                throw new CorruptDataException("corrupt compressed data", ex);
            }
        }
        return from;
    }

}

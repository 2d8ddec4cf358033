/*
 * Contract for codecs that compress or decompress array slices into caller-supplied arrays, bound
 * the output size and report a name.
 */
package com.jalvelio.lz4;

public interface BlockCompression {

    int getMaxCompressedSize(int uncompressedSize);

    int compress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset);

    int decompress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset);

    String getName();
}

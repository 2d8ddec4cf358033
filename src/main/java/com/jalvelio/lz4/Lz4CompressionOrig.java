/*
 * Native-backed block codec built like Lz4Compression, loading the same lz4 library on each
 * construction and using the same size bound, but reporting its own name.
 */
package com.jalvelio.lz4;

import com.jalvelio.common.NativeUtils;

public class Lz4CompressionOrig implements BlockCompression {

    public Lz4CompressionOrig() {
        NativeUtils.loadCrossPlatformLibrary("lz4");
    }
    
    /**
     * For 10000 bytes, 0.5% is 50, above the 8-byte floor, so the bound is 10054.
     */
    @Override
    public int getMaxCompressedSize(int uncompressedSize) {
        // Worst-case output size: input plus 0.5% (at least 8 bytes) plus 4 bytes
        return uncompressedSize + Math.max((int) (uncompressedSize * 0.005), 8) + 4;
    }

    @Override
    public native int compress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset);

    @Override
    public native int decompress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset);

    @Override
    public String getName() {
        return "LZ4CompressionOrig";
    }
}

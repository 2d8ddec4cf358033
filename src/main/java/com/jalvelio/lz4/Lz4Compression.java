/*
 * Block codec whose compress and decompress run in native code; each construction loads the lz4
 * library so those native calls can link, and only the size bound is computed in Java.
 */
package com.jalvelio.lz4;

import com.jalvelio.common.NativeUtils;

public class Lz4Compression implements BlockCompression {

    public Lz4Compression() {
        NativeUtils.loadCrossPlatformLibrary("lz4");
    }
    
    /**
     * For 1000 bytes, 0.5% is 5, raised to the 8-byte floor, so the bound is 1012.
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
        return "LZ4Compression";
    }
}

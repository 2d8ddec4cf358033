/*
 * Deflates 1,000 random bytes, passes only the first half of the compressed stream to
 * ZlibInflateTransform together with the full expected length, and expects an IOException rather
 * than a shorter result.
 */
package com.jalvelio.datapack.transform;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvelio.datapack.block.ArrayBackedDataBlock;

import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

/**
 * Compressed input that stops before its end is a format error, not shorter data.
 */
class ZlibInflateTransformTest {

    @Test
    void truncatedInputFails() {
        byte[] data = new byte[1000];
        new Random(1).nextBytes(data);
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Random data barely compresses, so 2,000 bytes is enough room for the finished stream to
        // come out of a single deflate call.
        byte[] compressed = new byte[2000];
        int length = deflater.deflate(compressed);
        deflater.end();

        assertThrows(IOException.class, () -> new ZlibInflateTransform()
                .transform(ArrayBackedDataBlock.wrap(compressed, 0, length / 2), data.length));
    }
}

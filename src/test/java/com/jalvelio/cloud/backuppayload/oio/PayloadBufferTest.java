/*
 * Two threads each write 50,000 blocks of 64 bytes filled with their own marker into one buffer,
 * while the test thread reads, counts bytes by value and releases what it read. A third thread
 * closes the buffer after both writers have ended, which lets read report end of stream and stop
 * the loop. The counts then prove that each marker arrived exactly 3,200,000 times and that no
 * other byte value, including zero, was read.
 */
package com.jalvelio.cloud.backuppayload.oio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Two producers writing arrays at once each get their own space: every byte written is read once,
 * and nothing else is read.
 */
class PayloadBufferTest {

    @Test
    @Timeout(60)
    void concurrentProducersDoNotOverwriteEachOther() throws Exception {
        // 65,536 bytes, far smaller than the 6,400,000 bytes written in total, so the same space
        // is released and written again many times.
        PayloadBuffer buffer = new PayloadBuffer(1 << 16);
        Thread[] producers = new Thread[2];
        for (int p = 0; p < producers.length; p++) {
            // Allocated inside the loop so each thread captures its own array; markers are p + 1
            // (1 and 2), which leaves 0 free to catch unwritten bytes.
            byte[] block = new byte[64];
            Arrays.fill(block, (byte) (p + 1));
            producers[p] = new Thread(() -> {
                try {
                    for (int i = 0; i < 50_000; i++) {
                        buffer.write(block);
                    }
                } catch (Exception ex) {
                    // Runnable cannot throw checked exceptions; a writer that fails ends early,
                    // and the final counts then fall short.
                    throw new IllegalStateException(ex);
                }
            });
            producers[p].start();
        }
        // Joins both writers before closing, so close never cuts off a write; an interrupt skips
        // the remaining joins but still closes.
        Thread closer = new Thread(() -> {
            try {
                for (Thread producer : producers) {
                    producer.join();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            buffer.close();
        });
        closer.start();

        int[] counts = new int[256];
        for (;;) {
            try (PayloadBuffer.ReadResult read = buffer.read(4096, 10)) {
                if (read.eos()) {
                    break;
                }
                for (int i = 0; i < read.length(); i++) {
                    // Masking with 0xFF turns the signed byte into an index from 0 to 255.
                    counts[read.buffer()[read.offset() + i] & 0xFF]++;
                }
            }
            // Releases up to the current read position after each read, so writers can reuse that
            // space.
            buffer.release(buffer.tell());
        }
        // Marker 0 must stay at zero, and 50,000 × 64 = 3,200,000 for each of markers 1 and 2.
        assertArrayEquals(new int[] {0, 50_000 * 64, 50_000 * 64}, Arrays.copyOf(counts, 3));
        // A total of 6,400,000 proves that no byte value above 2 was read either.
        assertEquals(2 * 50_000 * 64, Arrays.stream(counts).sum());
    }
}

/*
 * Writes the first three of six random 64 KiB chunks, truncates back to one chunk, and writes the
 * other three. Closing the writer before reading means both readers see only what reached the
 * files. The pack is read twice with the same magic number and key: once straight through without
 * an index, expecting chunks 0, 3, 4 and 5 in that order, and once through the chunk index,
 * jumping directly to the fourth logical chunk.
 */
package com.jalvelio.datapack.channel;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a data pack holds after it is cut back to an earlier chunk and written on reads back, in
 * order and through its chunk index.
 */
class DataPackOutputChannelTest {

    private static final int CHUNK = 65536;
    /**
     * Passed unchanged to the writer and to both readers.
     */
    private static final long MAGIC = 42;

    @TempDir
    Path folder;

    @Test
    void chunksWrittenAfterTruncateReadBack() throws Exception {
        Path pack = folder.resolve("pack");
        Path index = folder.resolve("index");
        // Six different random chunks, so a chunk that is missing, repeated or out of order fails
        // the byte comparison; the seed makes the data repeatable.
        byte[][] chunks = new byte[6][CHUNK];
        Random random = new Random(1);
        for (byte[] chunk : chunks) {
            random.nextBytes(chunk);
        }
        SecurityService security = new SecurityServiceProvider().create();
        SecureKey key = security.createRandomKey();

        try (ChunkIndex chunkIndex = new ChunkIndex(Files.newByteChannel(index, CREATE, READ, WRITE));
                DataPackOutputChannel output = new DataPackOutputChannel(MAGIC,
                        Files.newByteChannel(pack, CREATE, WRITE), new Lz4ChunkCompression(), key, security,
                        chunkIndex)) {
            for (int i = 0; i < 3; i++) {
                output.write(ByteBuffer.wrap(chunks[i]));
            }
            // Keeps chunk 0 and drops chunks 1 and 2.
            output.truncate(CHUNK);
            // The logical layout becomes chunks 0, 3, 4 and 5 at offsets 0, 1, 2 and 3 × 65,536.
            for (int i = 3; i < 6; i++) {
                output.write(ByteBuffer.wrap(chunks[i]));
            }
        }

        // Without an index, the reader can only go through the chunks in order.
        try (DataPackInputChannel input = new DataPackInputChannel(MAGIC, Files.newByteChannel(pack, READ), key,
                security)) {
            for (int i : new int[] {0, 3, 4, 5}) {
                assertArrayEquals(chunks[i], read(input));
            }
        }
        try (DataPackInputChannel input = new DataPackInputChannel(MAGIC, Files.newByteChannel(pack, READ), key,
                security, new ChunkIndex(Files.newByteChannel(index, READ, WRITE)))) {
            // 3 × 65,536 = 196,608 is the start of the fourth logical chunk, which holds
            // chunks[5].
            input.position(3L * CHUNK);
            assertArrayEquals(chunks[5], read(input));
        }
    }

    /**
     * One read call has to fill the whole buffer; a short read leaves zeros in the returned array,
     * and the comparison fails.
     */
    private static byte[] read(DataPackInputChannel input) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(CHUNK);
        input.read(buffer);
        return buffer.array();
    }
}

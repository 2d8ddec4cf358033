/*
 * Both tests write three chunk-sized zero blocks through a ChunkOutputChannel that records each
 * chunk in a ChunkIndex, then go back into what was written. One test truncates to a single chunk
 * and writes again, and checks the logical position and the index size. The other moves back,
 * rewrites the second chunk with random bytes, truncates at that chunk's logical end, and checks
 * that the pack file ends exactly where the rewrite left it.
 */
package com.jalvelio.datapack.channel;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Chunks written after the channel is cut back or moved back follow the cut, and a cut after
 * them keeps them.
 */
class ChunkOutputChannelTest {

    /**
     * 64 KiB, also passed as the chunk size, so each write of this length fills exactly one chunk.
     */
    private static final int CHUNK = 65536;

    @TempDir
    Path folder;

    @Test
    void chunkWrittenAfterTruncateFollowsTheCut() throws Exception {
        // A new random key for each test; nothing is decrypted, so its value never matters.
        SecurityService security = new SecurityServiceProvider().create();
        try (ChunkIndex index = new ChunkIndex(Files.newByteChannel(folder.resolve("index"), CREATE, READ, WRITE));
                ChunkOutputChannel output = new ChunkOutputChannel(
                        Files.newByteChannel(folder.resolve("pack"), CREATE, WRITE), null, security,
                        security.createRandomKey(), CHUNK, index)) {
            for (int i = 0; i < 3; i++) {
                output.write(ByteBuffer.wrap(new byte[CHUNK]));
            }
            // Keeps only the first chunk; the next write becomes the second chunk, so the position
            // is 2 × 65,536 = 131,072 and the index holds 2 entries, not 4.
            output.truncate(CHUNK);
            output.write(ByteBuffer.wrap(new byte[CHUNK]));
            assertEquals(2L * CHUNK, output.position());
            assertEquals(2, index.size());
        }
    }

    @Test
    void truncateAtTheEndOfARewrittenChunkKeepsIt() throws Exception {
        SecurityService security = new SecurityServiceProvider().create();
        byte[] random = new byte[CHUNK];
        // A fixed seed makes the bytes repeatable; random bytes barely compress under LZ4, unlike
        // the zero blocks, so the rewritten chunk's stored size differs from the one it replaces.
        new Random(1).nextBytes(random);
        try (SeekableByteChannel pack = Files.newByteChannel(folder.resolve("pack"), CREATE, WRITE);
                ChunkIndex index = new ChunkIndex(Files.newByteChannel(folder.resolve("index"), CREATE, READ, WRITE));
                ChunkOutputChannel output = new ChunkOutputChannel(pack, new Lz4ChunkCompression(), security,
                        security.createRandomKey(), CHUNK, index)) {
            for (int i = 0; i < 3; i++) {
                output.write(ByteBuffer.wrap(new byte[CHUNK]));
            }
            // Moves back to the start of the second chunk.
            output.position(CHUNK);
            output.write(ByteBuffer.wrap(random));
            // The underlying file's position right after the rewrite, which is where the rewritten
            // chunk's stored bytes end.
            long end = pack.position();
            // 2 × 65,536 is the logical end of the rewritten chunk, so cutting there must leave
            // the file size at that end and keep the chunk whole.
            output.truncate(2L * CHUNK);
            assertEquals(end, pack.size());
        }
    }
}

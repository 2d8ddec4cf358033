/*
 * Each test writes entries through a ChunkIndex over a file channel, closes it, and then opens the
 * same file with a new ChunkIndex to check the size and every value. Because the index is closed
 * before the check, the asserts see only what reached the file and not state held in memory.
 * written builds the starting file, and assertEntries compares the reopened index entry by entry.
 */
package com.jalvelio.datapack.channel;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An index stored in a file and opened again keeps its entries and takes changes to them.
 */
class ChunkIndexTest {

    /**
     * A fresh folder for each test method, so the shared file name "index" never carries entries
     * over from another test.
     */
    @TempDir
    Path folder;

    private ChunkIndex open(Path file) throws Exception {
        // CREATE lets a new file start empty; READ is needed because reopening reads the stored
        // entries back.
        return new ChunkIndex(Files.newByteChannel(file, CREATE, READ, WRITE));
    }

    @Test
    void lastEntryOfAnOpenedIndexIsSet() throws Exception {
        Path file = written(10, 20);
        try (ChunkIndex index = open(file)) {
            // The file holds 10 and 20, so index 1 is the last entry; replacing it must leave the
            // size at 2.
            index.set(1, 25);
        }
        assertEntries(file, 10, 25);
    }

    @Test
    void addAfterReadingAnEarlierEntryAppends() throws Exception {
        Path file = written(10, 20);
        try (ChunkIndex index = open(file)) {
            // Reading an earlier entry first must not make the following add overwrite anything;
            // 30 has to land at index 2.
            assertEquals(10, index.get(0));
            index.add(30);
        }
        assertEntries(file, 10, 20, 30);
    }

    @Test
    void entriesAddedBeforeChangingAnEarlierOneAreKept() throws Exception {
        Path file = folder.resolve("index");
        try (ChunkIndex index = open(file)) {
            index.add(10);
            index.add(20);
            index.add(30);
            // Rewriting the first entry after three adds must keep 20 and 30 behind it.
            index.set(0, 5);
        }
        assertEntries(file, 5, 20, 30);
    }

    private Path written(long... values) throws Exception {
        Path file = folder.resolve("index");
        try (ChunkIndex index = open(file)) {
            for (long value : values) {
                index.add(value);
            }
        }
        return file;
    }

    private void assertEntries(Path file, long... values) throws Exception {
        try (ChunkIndex index = open(file)) {
            // The size is checked first, so a lost or extra entry fails before the values are
            // compared.
            assertEquals(values.length, index.size());
            for (int i = 0; i < values.length; i++) {
                assertEquals(values[i], index.get(i));
            }
        }
    }
}

package com.jalvelio.backup.estimation;

import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.IndexIterator;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import com.google.common.base.Function;

/**
 * Reads the index of the previous backup of a mount point, with its entries rewritten as the
 * index customizer asks for the header found. Without a previous index the entries are empty.
 */
public class PreviousIndexReader {
    /**
     * Null when the mount has no previous index.
     */
    private final IndexSequentialReader indexReader;
    private final Optional<Function<IndexEntry, IndexEntry>> rewriteFunction;

    /**
     * Reads the previous index header at once, so a damaged index fails here rather than midway
     * through the entries.
     */
    public PreviousIndexReader(BackupMountReader mountReader, IndexCustomizer indexCustomizer) throws IOException {
        Preconditions.checkNotNull(mountReader, "mountReader");
        Preconditions.checkNotNull(indexCustomizer, "indexCustomizer");
        this.indexReader = mountReader.getIndexReader();
        // A null reader means there is no previous index. Then no header is read and no rewrite is
        // applied.
        this.rewriteFunction = indexReader == null
                ? Optional.empty()
                : indexCustomizer.createRewriteFunction(indexReader.header());
    }

    /**
     * The entries of the previous index in stored order. The iterator reads from the mount reader,
     * which stays owned (and closed) by the caller.
     */
    public IndexEntryIterator getIndexEntries() {
        // The reader, which may be null, and the rewrite are passed to IndexIterator as they are.
        // Each call builds a new iterator.
        return new IndexIterator(indexReader, rewriteFunction);
    }
}

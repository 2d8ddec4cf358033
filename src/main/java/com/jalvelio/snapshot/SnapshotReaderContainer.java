/*
 * Pairs the input of one payload file with the PayloadReader over it, so an entry can be read at a
 * given byte offset.
 */
package com.jalvelio.snapshot;

import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

class SnapshotReaderContainer implements Closeable {

    private final SnapshotDataInput dataInput;
    private final PayloadReader snapshotReader;

    SnapshotReaderContainer(final SnapshotDataInput dataInput, PayloadReader snapshotReader) {
        this.dataInput = dataInput;
        this.snapshotReader = snapshotReader;
    }

    public PayloadEntryReader readEntry(long position) throws IOException {
        // header() is called before the seek, so any header reading it triggers moves the input
        // before the entry position is set.
        snapshotReader.header();
        dataInput.seek(position);
        PayloadEntryReaderResult result = snapshotReader.readEntry();
        // Any result other than ENTRY fails here, which is what makes the cast below hold.
        Preconditions.checkState(result.getType() == PayloadEntryReaderResult.Type.ENTRY,
                "entry expected but was %s", result.getType());
        return ((EntryResult) result).getReader();
    }

    @Override
    public void close() throws IOException {
        snapshotReader.close();
    }
}

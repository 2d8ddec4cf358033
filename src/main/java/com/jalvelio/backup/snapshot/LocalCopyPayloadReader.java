/*
 * Walks a base backup's payload stream and index stream forward, picking out payload entries by
 * item id and index entries by thumbprint. getPayloadEntry drains and closes payload entries below
 * the requested id and holds back the first one above it, so ids must be requested in ascending
 * order to be found. getBaseIndexEntry scans the index stream on its own, also only forward.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.snapshot.PayloadReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

public class LocalCopyPayloadReader implements Closeable {
    private static int UNSET_ENTRY_ID = Integer.MIN_VALUE;

    private final PayloadReader payloadReader;
    private final IndexEntryReader indexEntryReader;
    // Entry read ahead of the requested id, kept for a later request.
    private int futureEntryId = UNSET_ENTRY_ID;
    private EntryResult futureEntry = null;
    /**
     * Set once the payload stream reports END_OF_ENTRIES; later requests then return empty without
     * reading anything.
     */
    private boolean done;

    public LocalCopyPayloadReader(PayloadReader payloadReader, IndexEntryReader indexEntryReader) {
        this.payloadReader = payloadReader;
        this.indexEntryReader = indexEntryReader;
    }

    private void futureEntryConsumed() {
        futureEntryId = UNSET_ENTRY_ID;
        futureEntry = null;
    }

    /**
     * Returns the entry whose header item id equals id, or empty if the stream passes id or ends;
     * a returned entry's reader is the caller's to finish. Example: with entries 3, 5, 8, asking
     * for 5 drains 3 and returns 5; asking for 6 reads 8, keeps it and returns empty; asking for 8
     * then returns the kept entry.
     */
    public Optional<EntryResult> getPayloadEntry(int id) throws IOException {
        if (done) {
            return Optional.empty();
        }
        if (futureEntry != null) {
            int entryId = futureEntryId;
            EntryResult entry = futureEntry;
            if (entryId == id) {
                futureEntryConsumed();
                return Optional.of(entry);
            } else if (entryId > id) {
                return Optional.empty();
            } else if (entryId < id) {
                // The held entry lies behind id: drain it so the stream is past it, then read on.
                try (PayloadEntryReader reader = entry.getReader()) {
                    reader.consumeFully();
                }
                futureEntryConsumed();
            }
        }
        while (true) {
            PayloadEntryReaderResult baseEntry = payloadReader.readEntry();
            if (baseEntry.getType() == PayloadEntryReaderResult.Type.END_OF_ENTRIES) {
                done = true;
                return Optional.empty();
            } else if (baseEntry.getType() == PayloadEntryReaderResult.Type.ENTRY) {
                EntryResult basePayloadEntry = (EntryResult) baseEntry;
                PayloadEntryReader reader = basePayloadEntry.getReader();
                PayloadEntryHeader header = reader.header();
                int entryId = header.getItemId();
                // Read past id: keep this entry for a later request, as the stream only moves
                // forward.
                if (entryId > id) {
                    futureEntryId = entryId;
                    futureEntry = basePayloadEntry;
                    return Optional.empty();
                } else if (entryId == id) {
                    return Optional.of(basePayloadEntry);
                } else if (entryId < id) {
                    try {
                        reader.consumeFully();
                    } finally {
                        reader.close();
                    }
                }
            }
        }
    }

    /**
     * Entries read while searching are not revisited, so a later call only searches what follows
     * the last match.
     */
    public Optional<IndexItemCommonEntry> getBaseIndexEntry(Thumbprint thumbprint) throws IOException {
        IndexEntry indexEntry;
        while ((indexEntry = indexEntryReader.readEntry()) != null) {
            if (indexEntry instanceof IndexItemCommonEntry) {
                IndexItemCommonEntry baseIndexEntry = (IndexItemCommonEntry) indexEntry;
                if (baseIndexEntry.getThumbprint().equals(thumbprint)) {
                    return Optional.of(baseIndexEntry);
                }
            }
        }
        return Optional.empty();
    }

    public PayloadReader getPayloadReader() {
        return payloadReader;
    }

    @Override
    public void close() throws IOException {
        payloadReader.close();
    }
}

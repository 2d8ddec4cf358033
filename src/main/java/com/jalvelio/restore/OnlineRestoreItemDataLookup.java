package com.jalvelio.restore;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.restore.snapshot.SnapshotRestoreItemData;
import com.jalvelio.snapshot.PayloadReader;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks item data up in a payload stream that delivers the selected entries in ascending item id
 * order. Items must be asked for in ascending id order too: entries before the asked id are
 * skipped, and an entry after it is kept for a later request. When reading the stream fails, the
 * provider is told to drop its reader, so the next request reopens the stream at the asked item.
 */
public class OnlineRestoreItemDataLookup implements RestoreItemDataLookup {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineRestoreItemDataLookup.class);

    private final PayloadReaderProvider payloadReaderProvider;
    /**
     * Entry read ahead of an asked id, with its reader still open.
     */
    private EntryResult pendingEntry;
    /**
     * The data last handed out; its state decides whether the stream can be read on.
     */
    private SnapshotRestoreItemData lastData;
    private boolean endOfEntries;

    public OnlineRestoreItemDataLookup(PayloadReaderProvider payloadReaderProvider) {
        this.payloadReaderProvider = Preconditions.checkNotNull(payloadReaderProvider, "payloadReaderProvider");
    }

    @Override
    public boolean isOpen() {
        return payloadReaderProvider.isOpen();
    }

    /**
     * The stream names its entries by the ids the index holds, so ids are used as they are.
     */
    @Override
    public int map(int itemId, Thumbprint entryThumbprint) {
        return itemId;
    }

    @Override
    public RestoreItemData get(int id, Thumbprint entryThumbprint, long totalSize, long itemOffset)
            throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
        if (lastData != null && lastData.isFailed()) {
            // The stream stopped inside the last entry; it is reopened at the asked item.
            reset();
        }
        // Cleared first, so a request that throws leaves no data behind to test on the next call.
        lastData = null;
        try {
            if (pendingEntry != null) {
                int pendingId = pendingEntry.getReader().header().getItemId();
                // Ids arrive ascending, so a pending id above the asked one means the asked item
                // is not in the stream. For example, pending 7 and asked 5 reports 5 missing, and
                // 7 stays pending.
                if (pendingId > id) {
                    throw new RestoreItemDataMissingException();
                }
                EntryResult entry = pendingEntry;
                pendingEntry = null;
                if (pendingId == id) {
                    return handOut(entry.getReader(), id);
                }
                // A pending entry below the asked id was never requested, so it is read through
                // and closed.
                skip(entry.getReader());
            }
            // Once the stream has ended, every request that the pending entry does not answer
            // reports missing until a reset.
            if (endOfEntries) {
                throw new RestoreItemDataMissingException();
            }
            PayloadReader reader = payloadReaderProvider.from(id, totalSize, itemOffset);
            while (true) {
                PayloadEntryReaderResult result = reader.readEntry();
                if (result.getType() == PayloadEntryReaderResult.Type.END_OF_ENTRIES) {
                    endOfEntries = true;
                    throw new RestoreItemDataMissingException();
                }
                if (result.getType() != PayloadEntryReaderResult.Type.ENTRY) {
                    // Heartbeats, padding and thumbprints carry no item data.
                    continue;
                }
                EntryResult entry = (EntryResult) result;
                int entryId = entry.getReader().header().getItemId();
                if (entryId == id) {
                    return handOut(entry.getReader(), id);
                } else if (entryId > id) {
                    // Kept open and unread for a later, higher request.
                    pendingEntry = entry;
                    throw new RestoreItemDataMissingException();
                }
                skip(entry.getReader());
            }
        } catch (InterruptedIOException ex) {
            // An interrupt also drops the stream position before it is rethrown unchanged.
            reset();
            throw ex;
        } catch (IOException ex) {
            reset();
            throw new RestoreItemDataReadException(ex);
        }
    }

    /**
     * A missing entry is read through and reported as missing data; any other is handed out.
     */
    private RestoreItemData handOut(PayloadEntryReader entryReader, int id) throws IOException, RestoreItemDataMissingException {
        // The entry is consumed so the stream stays positioned at the next entry.
        if (entryReader.header().getType() == PayloadEntryHeader.Type.MISSING) {
            skip(entryReader);
            throw new RestoreItemDataMissingException();
        }
        lastData = new SnapshotRestoreItemData(entryReader);
        return lastData;
    }

    /**
     * The reader is closed even when consuming fails. The consume failure still propagates.
     */
    private static void skip(PayloadEntryReader entryReader) throws IOException {
        try {
            entryReader.consumeFully();
        } finally {
            entryReader.close();
        }
    }

    /**
     * Drops the stream position: the provider's reader is released and the next request opens a
     * new stream.
     */
    private void reset() throws InterruptedIOException {
        pendingEntry = null;
        lastData = null;
        endOfEntries = false;
        LOGGER.debug("Payload stream is reopened at the next item");
        // Tells the provider its reader is dropped. The next from() call then starts a new stream.
        payloadReaderProvider.closed();
    }

    @Override
    public void close() throws IOException {
        // The pending entry's reader is not closed here; closing the provider releases the readers
        // it provided.
        pendingEntry = null;
        lastData = null;
        payloadReaderProvider.close();
    }
}

/*
 * Rewrites index entries from the previous snapshot into the new index output for a scan entry
 * that needs no new payload. Each visit method casts the shared scanEntry to the scan type that
 * matches the visited index entry. It then builds a fresh index entry whose path comes from that
 * scan entry and writes it through indexWriter. Item visits also draw a new id from the shared
 * itemCounter and ask cacheEntryManager to move cached data from the previous id to the new one.
 * Interrupted I/O becomes PayloadInterruptedException, and any other IOException becomes
 * PayloadProduceException.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingStart;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.Function;

/**
 * A visitor, which copies an unchanged item reference into a resulting output stream.
 *
 */
class IndexEntryNoChangeVisitor implements IndexEntryVisitor {

    /**
     * Receives copy requests keyed by thumbprint, old id and new id, so cached data for an item
     * follows it to its id in the new output.
     */
    private final CacheEntryManager cacheEntryManager;
    /**
     * Each item visit takes exactly one value, before any I/O, so an id is used up even if the
     * copy or write that follows fails.
     */
    private final IntCounter itemCounter;
    private final IndexOutput indexWriter;
    /**
     * Each visit casts this to the scan subtype matching the visited entry kind; a mismatch throws
     * ClassCastException.
     */
    private final ScanEntry scanEntry;
    /**
     * Maps the visited item to the previous entry whose thumbprint and id locate the cached data;
     * its result is dereferenced, so it must not return null.
     */
    private final Function<IndexItemCommonEntry, IndexItemCommonEntry> cacheEntryFunction;

    IndexEntryNoChangeVisitor(@Nonnull CacheEntryManager cacheEntryManager, @Nonnull IntCounter itemCounter, @Nonnull IndexOutput indexWriter,
            @Nonnull ScanEntry scanEntry, Function<IndexItemCommonEntry, IndexItemCommonEntry> cacheEntryFunction) {
        this.cacheEntryManager = cacheEntryManager;
        this.itemCounter = itemCounter;
        this.indexWriter = indexWriter;
        this.scanEntry = scanEntry;
        this.cacheEntryFunction = cacheEntryFunction;
    }

    @Override
    public void visit(IndexItemCommonEntry indexItem) {
        try {
            // For example, with the counter at 7 this item gets id 7 and the counter moves to 8.
            final int currentId = itemCounter.getAndIncrement();
            final IndexItemCommonEntry previousEntry = cacheEntryFunction.apply(indexItem);
            // Cache data is copied before the item is written, using the previous entry's id as
            // source and the new id as target.
            this.cacheEntryManager.copy(previousEntry.getThumbprint(), previousEntry.getId(), currentId);
            ScanItem scanItem = (ScanItem) scanEntry;
            // Only the path comes from the scan item; times, sizes, format, thumbprint and extra
            // come from the old index item, and its state is carried over as is.
            IndexItemCommonEntry item = new IndexItemCommonEntry(currentId, scanItem.getPath(),
                                                                 indexItem.getChangeTime(), indexItem.getLastModified(),
                                                                 indexItem.getLastAccessed(), indexItem.getScannedSize(),
                                                                 indexItem.getDataFormat(), indexItem.getThumbprint(),
                                                                 indexItem.getExtra()).state(indexItem.getState());
            indexWriter.writeItem(item);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexLinkCommonEntry indexLink) {
        ScanNodeLink scanLink = (ScanNodeLink) scanEntry;
        // Unlike items, links are always marked UNCHANGED rather than keeping the old entry's
        // state.
        IndexLinkCommonEntry link = new IndexLinkCommonEntry(indexLink.getLinkType(), scanLink.getPath(),
                                                             indexLink.getChangeTime(), indexLink.getLastModified(),
                                                             indexLink.getLastAccessed(),
                                                             indexLink.getExtra()).state(IndexEntryState.UNCHANGED);
        try {
            indexWriter.writeLink(link);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeCommonEntry indexNode) {
        ScanNode scanNode = (ScanNode) scanEntry;
        // All node metadata is taken from the scan node; the visited index node contributes
        // nothing.
        IndexNodeCommonEntry node = new IndexNodeCommonEntry(scanNode.getPath(), scanNode.getChangeTime(),
                                                             scanNode.getLastModified(), scanNode.getLastAccessed(),
                                                             scanNode.getExtra()).state(IndexEntryState.UNCHANGED);
        try {
            indexWriter.writeNode(node);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        try {
            ScanNodeListingStart scanListingStart = (ScanNodeListingStart) scanEntry;
            // The marker is rebuilt from the scan entry's path and extra; the visited marker's own
            // fields are ignored.
            indexWriter.writeNodeListingStart(new IndexNodeListingStartMarkerEntry(scanListingStart.getPath(), scanListingStart.getExtra()));
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        try {
            // End markers carry no data, so only the write call is forwarded.
            indexWriter.writeNodeListingEnd();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        try {
            indexWriter.writeNodeEnd();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }
}

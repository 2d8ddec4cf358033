/*
 * Handles scan entries for an added change by writing them to the index output. Items are copied
 * through the patcher with progress tracking, and the result is passed to the consumer. Nodes and
 * listing markers become index entries, links go to the link processor, and scan errors are
 * rejected. An InterruptedIOException from the index writer becomes PayloadInterruptedException,
 * and any other IOException becomes PayloadProduceException. The item counter moves once per item,
 * so each copied item gets its own id.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.Consumer;

class AddedEventProcessor implements ScanEntryVisitor {
    private final IndexOutput indexWriter;
    private final IntCounter itemCounter;
    private final Patcher patcher;
    private final PatchProgress progress;
    private final Consumer<PayloadResult> resultConsumer;
    private final IndexCommonEntry indexCommonEntry;
    private final LinkProcessor linkProcessor;
    private final ItemInput itemInput;

    AddedEventProcessor(LinkProcessor linkProcessor, IndexOutput indexWriter, IntCounter itemCounter, Patcher patcher, PatchProgress progress, Consumer<PayloadResult> resultConsumer, IndexCommonEntry indexCommonEntry, ItemInput itemInput) {
        this.linkProcessor = linkProcessor;
        this.indexWriter = indexWriter;
        this.itemCounter = itemCounter;
        this.patcher = patcher;
        this.progress = progress;
        this.resultConsumer = resultConsumer;
        this.indexCommonEntry = indexCommonEntry;
        this.itemInput = itemInput;
    }

    public void visit(ScanItem scanItem) {
        // Progress starts with the item's size and path and is cleared after the copy; if copy
        // throws, clear is not reached here.
        progress.start(scanItem.getSize(), scanItem.getPath());
        // The id is the counter's current value: with the counter at 7, this item gets 7 and the
        // next gets 8. The shared index entry is cast to an item entry, so a non-item entry throws
        // ClassCastException here.
        PayloadResult result = patcher.copy(scanItem, indexWriter, itemInput, itemCounter.getAndIncrement(), progress, (IndexItemCommonEntry) indexCommonEntry);
        progress.clear();
        resultConsumer.accept(result);
    }

    public void visit(ScanNode scanNode) {
        // Copies the scan node's path, change, modified and accessed times, and extra data into a
        // node index entry.
        IndexNodeCommonEntry indexNodeEntry = new IndexNodeCommonEntry(scanNode.getPath(), scanNode.getChangeTime(), scanNode.getLastModified(), scanNode.getLastAccessed(), scanNode.getExtra());
        try {
            indexWriter.writeNode(indexNodeEntry);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    public void visit(ScanNodeLink scanNodeLink) {
        linkProcessor.process(scanNodeLink);
    }

    public void visit(ScanError scanError) {
        // Scan errors are not valid in an added event; the exception names the entry's class and
        // the event.
        throw createStateException(scanError, "added");
    }

    public void visit(ScanNodeListingStart listingStart) {
        // The listing start marker keeps the listing's path and extra data.
        IndexNodeListingStartMarkerEntry entry = new IndexNodeListingStartMarkerEntry(listingStart.getPath(), listingStart.getExtra());
        try {
            indexWriter.writeNodeListingStart(entry);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    public void visit(ScanNodeListingEnd listingEnd) {
        try {
            indexWriter.writeNodeListingEnd();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    public void visit(ScanNodeEnd nodeEnd) {
        try {
            indexWriter.writeNodeEnd();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    /**
     * Produces messages such as "Entry of type ...ScanError not expected for added change event".
     */
    private static IllegalStateException createStateException(Object entry, String eventName) {
        return new IllegalStateException(String.format(
                "Entry of type %s not expected for %s change event",
                entry.getClass().getName(),
                eventName
        ));
    }
}

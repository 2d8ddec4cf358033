/*
 * Merges two sorted streams, index entries from the previous backup and scan entries, into a FIFO
 * queue of change events, in the manner of a merge join. prepareNext compares the two cursor heads
 * and passes an entry to one of the visitors, which push events into the shared deque. hasNext
 * repeats this until an event appears or both cursors finish. This class advances the cursor only
 * for index-only entries and for scan entries once the index is done; in the scan-only and paired
 * branches the processors hold the cursors and must move them, or hasNext would loop forever.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class ChangeEventIterator implements Iterator<ChangeEvent> {
    /**
     * Its order must match the order in which both iterators are sorted, or entries for the same
     * item would not meet.
     */
    private final EntryPairComparator entryPairComparator = new EntryPairComparator();
    //Visitors:
    private final IndexEntryVisitor singleIndexEntryProcessor;
    private final AddedScanEntryVisitor addedScanEntryProcessor;
    private final SingleScanEntryProcessor singleScanEntryProcessor;
    private final IndexEntryVisitor pairedEntryProcessor;
    private final Cursor<IndexEntry> indexCursor;
    private final Cursor<ScanEntry> scanCursor;
    
    private final Deque<ChangeEvent> changeEvents = new ArrayDeque<>();

    ChangeEventIterator(IndexEntryIterator indexIterator, Iterator<ScanEntry> scanIterator, ScanEntryUpdater scanItemUpdater,
            DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck, BackupExtraMode backupExtraMode,
            PayloadMissingEntryClassifier payloadMissingEntryClassifier,
            DeletionItemChecker deletionItemChecker) {
        // Shared between the single index entry visitor and the scan error processor, so errors
        // recorded by one are visible to the other.
        Map<TreePath, ScanError> errors = new HashMap<>();
        Map<TreePath, ScanError> nodeErrors = new HashMap<>();
        indexCursor = new Cursor<>(indexIterator);
        scanCursor = new Cursor<>(scanIterator);

        singleIndexEntryProcessor = new SingleIndexEntryVisitor(changeEvents, errors, nodeErrors);
        addedScanEntryProcessor = new AddedScanEntryVisitor(changeEvents);
        
        var errorProcessor = new ScanErrorProcessor(changeEvents, errors, indexCursor, scanCursor);
        singleScanEntryProcessor = new SingleScanEntryProcessor(addedScanEntryProcessor, scanCursor, errorProcessor);
        pairedEntryProcessor = new ProcessPairIndexEntryVisitor(indexCursor, indexIterator.getIndexLastModifiedResolution(),
                scanCursor, changeEvents, scanItemUpdater, disabledUnchangedOptimizationCheck, errorProcessor,
                backupExtraMode, payloadMissingEntryClassifier, deletionItemChecker);
    }

    private void prepareNext() {
        // Events already queued are drained before more are produced, which keeps events in
        // production order.
        if (!changeEvents.isEmpty()) {
            return;
        }

        if (indexCursor.isFinished()) {
            if (scanCursor.isFinished()) {
                return;
            }
            ScanEntry scanEntry = scanCursor.current();
            scanEntry.accept(addedScanEntryProcessor);
            scanCursor.advance();
            return;
        } else if (scanCursor.isFinished()) {
            indexCursor.current().accept(singleIndexEntryProcessor);
            indexCursor.advance();
            return;
        }
        
        int result = entryPairComparator.compare(indexCursor.current(), scanCursor.current());
        // Negative means the index entry sorts first, so it has no scan partner; positive means
        // the scan entry has no index partner; zero pairs the two.
        if (result<0) {
            indexCursor.current().accept(singleIndexEntryProcessor);
            indexCursor.advance();
        } else if (result>0) {
            scanCursor.current().accept(singleScanEntryProcessor);
        } else {
            indexCursor.current().accept(pairedEntryProcessor);
        }
    }

    public boolean hasNext() {
        // A single step may queue no event, so the loop keeps stepping until one appears or both
        // cursors are finished.
        while (changeEvents.isEmpty() && !(indexCursor.isFinished() && scanCursor.isFinished())) {
            prepareNext();
        }
        return !changeEvents.isEmpty();
    }

    public ChangeEvent next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return changeEvents.remove();
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported for this model");
    }
}

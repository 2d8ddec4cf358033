package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.scan.ScanEntry;

import java.util.Iterator;

/**
 * Produces change events from an iterator of IndexEntry and an iterator of ScanEntry.
 * Both iterators are expected to be sorted, with entries of the same item paired up
 * between index and scan.
 * 
 * algorithm:
 *   * an index entry without a matching scan entry (index exhausted scan, or index entry sorts before the
 *     current scan entry) is handled as a single index entry.
 *   * a scan entry without a matching index entry (index exhausted, or scan entry sorts before the
 *     current index entry) is handled as a single scan entry.
 *   * matching index and scan entries are processed as a pair.
 */
public class ChangeEventProducer implements Iterable<ChangeEvent>{
    /**
     * Both sources are single-pass iterators, so only the first iterator() call sees any entries.
     */
    private final IndexEntryIterator indexEntries;
    private final Iterator<ScanEntry> scanEntries;
    private final ScanEntryUpdater scanItemUpdater;
    private final DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck;
    private final BackupExtraMode backupExtraMode;
    private final PayloadMissingEntryClassifier payloadMissingEntryClassifier;
    private final DeletionItemChecker deletionItemChecker;

    public ChangeEventProducer(IndexEntryIterator indexEntries, Iterator<ScanEntry> scanEntries,
            ScanEntryUpdater scanItemUpdater,
            DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck, BackupExtraMode backupExtraMode,
            PayloadMissingEntryClassifier payloadMissingEntryClassifier,
            DeletionItemChecker deletionItemChecker) {
        this.indexEntries = indexEntries;
        this.scanEntries = scanEntries;
        this.scanItemUpdater = scanItemUpdater;
        this.disabledUnchangedOptimizationCheck = disabledUnchangedOptimizationCheck;
        this.backupExtraMode = backupExtraMode;
        this.payloadMissingEntryClassifier = payloadMissingEntryClassifier;
        this.deletionItemChecker = deletionItemChecker;
    }

    /**
     * Each call builds a new merge over the same underlying iterators, not a restart of them.
     */
    public Iterator<ChangeEvent> iterator() {
        return new ChangeEventIterator(indexEntries, scanEntries, scanItemUpdater,
                disabledUnchangedOptimizationCheck, backupExtraMode,
                payloadMissingEntryClassifier, deletionItemChecker);
    }
}

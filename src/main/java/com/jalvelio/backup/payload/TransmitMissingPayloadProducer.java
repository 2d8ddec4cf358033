/*
 * Re-sends payload for items already recorded in an index when the classifier reports their data
 * missing from one or more payload stores; items with nothing missing are only logged and tallied.
 * For each visited entry, visit rebuilds a ScanItem from the stored metadata and classifies which
 * stores lack the data. It then either finishes the item through processRestState or routes it by
 * its IndexEntryState to new-item patching, missing-state processing or patching with a previous
 * base. Results go to one of two loggers: the injected visitor when the primary store misses the
 * data, otherwise a deduplication visitor. Cache readers requested through getCacheEntryReader are
 * built on previousCacheReader.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.MissingEntryFactory;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backup.ProcessError;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.log.Markers;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.FileId;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.File;
import java.text.MessageFormat;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@SuppressWarnings({"SameReturnValue", "NewMethodNamingConvention", "NestedMethodCall"})
@Slf4j
public class TransmitMissingPayloadProducer extends PayloadProducer {
    private final IndexOutput indexWriter;
    private final ProcessedStatisticsAccumulator statistics;
    private final PayloadMissingEntryClassifier missingEntryClassifier;
    private final Patcher patcher;
    // Cache reader that getCacheEntryReader hands to the base lookup in place of the manager it is
    // given.
    private final CacheReader previousCacheReader;
    // Supplies the item id that processPayloadNew passes to the patcher.
    private final IntCounter itemCounter;
    private final Consumer<PayloadResult> resultConsumer;
    private final Consumer<PayloadResult> dedupResultConsumer;
    // One progress instance is reused for every new item; it is started before and cleared after
    // each patch.
    private final PatchProgress progress;
    private final StringResource strRes;

    public TransmitMissingPayloadProducer(
            UUID accountId,
            IndexOutput indexWriter,
            CacheWriter cacheWriter,
            @Nullable CacheReader cacheReader,
            MountInput mountInput,
            Patcher patcher,
            ProcessedStatisticsAccumulator statistics,
            StringResource strRes,
            MissingEntryFactory missingEntryFactory,
            PayloadMissingEntryClassifier missingEntryClassifier,
            Function<TreePath, TreePath> redirectionFunction,
            // === getting old payload provided ===
            CacheReader previousCacheReader,
            PreviousIndexIdLookupReader listIndexIdReader,
            IndexEntryReader previousIndexEntryReader,
            // ====================================
            IntCounter itemCounter,
            PayloadResult.Visitor payloadResultLoggerVisitor,
            HardLinkReferenceRegistry hardLinkReferenceRegistry,
            boolean localCopyEnable) {

        // The base class gets LocalRemapService.EMPTY and the no-op UNUSED unselected-link
        // evaluator; the other collaborators are passed through and some are also kept in this
        // class's own fields.
        super(accountId,
                indexWriter,
                cacheWriter,
                cacheReader,
                mountInput,
                patcher,
                itemCounter,
                statistics,
                strRes,
                missingEntryFactory,
                missingEntryClassifier,
                redirectionFunction,
                LocalRemapService.EMPTY,
                listIndexIdReader,
                previousIndexEntryReader,
                payloadResultLoggerVisitor,
                hardLinkReferenceRegistry,
                localCopyEnable,
                UnselectedLinkIndexEntryEvaluator.UNUSED
        );

        this.indexWriter = indexWriter;
        this.statistics = statistics;
        this.missingEntryClassifier = missingEntryClassifier;
        // Fails fast with a NullPointerException naming the argument when patcher is null.
        this.patcher = Preconditions.checkNotNull(patcher, "patcher");
        this.previousCacheReader = previousCacheReader;
        this.itemCounter = itemCounter;
        // statistics must be non-null because PatchProgress and the deduplication visitor below
        // both depend on it.
        Preconditions.checkNotNull(statistics, "statistics");

        // Items missing from the primary store are logged through the caller-supplied visitor;
        // dedupResultConsumer wraps its own DeduplicatePayloadResultLoggerVisitor over the same
        // strRes and statistics.
        this.resultConsumer = new PayloadResultLogger(payloadResultLoggerVisitor);
        this.dedupResultConsumer = new PayloadResultLogger(
                new DeduplicatePayloadResultLoggerVisitor(
                        strRes,
                        statistics,
                        new PayloadErrorResultStatsProcessorFactory()
                )
        );

        this.progress = new PatchProgress(statistics.getItemProgress());
        this.strRes = strRes;
    }

    @Override
    public void visit(IndexItemCommonEntry indexItemEntry) {
        // An entry counts as a symbolic link only when its extra map has the UNIX_SYMLINK_INFO
        // key; the ScanItem gets FileId.UNKNOWN and the scanned size stored in the index.
        boolean link = indexItemEntry.getExtra().containsKey("UNIX_SYMLINK_INFO");

        ScanItem item = new ScanItem(FileId.UNKNOWN, indexItemEntry.getPath(), getPhysicalPath(indexItemEntry),
                indexItemEntry.getChangeTime(),
                indexItemEntry.getLastModified(),
                indexItemEntry.getLastAccessed(),
                indexItemEntry.getScannedSize(),
                link,
                indexItemEntry.getExtra()
        );

        PayloadMissingEntryClassifier.Result missingResults = missingEntryClassifier.classify(indexItemEntry, item);
        IndexEntryState state = indexItemEntry.getState();

        // Embedded-hash items are counted whether or not anything is missing, and the flag also
        // picks the log wording below: embedded items are logged without the deduplicated suffix.
        boolean embeddedFile = indexItemEntry.getThumbprint().getHash().getType() == HashType.EMBEDDED;
        if (embeddedFile) {
            statistics.addEmbeddedItem();
        }

        // Nothing to send: the entry is only logged by state and then finished by
        // processRestState, which records its statistics. For example a non-embedded ADDED entry
        // logs the added label, its path, its size and the deduplicated text; states other than
        // ADDED, SERVER_ERROR and CHANGED log nothing here.
        if (!missingResults.isMissingFromAny()) {
            switch (state) {
                case ADDED:
                    if (embeddedFile) {
                        log.info("{} {} ({})",
                                strRes.getString("added"),
                                indexItemEntry.getPath().getFullPath(Joiner.on(File.separatorChar)),
                                BytesToSize.format(indexItemEntry.getScannedSize()));
                    } else {
                        log.info("{} {} ({} {})",
                                strRes.getString("added"),
                                indexItemEntry.getPath().getFullPath(Joiner.on(File.separatorChar)),
                                BytesToSize.format(indexItemEntry.getScannedSize()),
                                strRes.format("deduplicated")
                        );
                    }
                    break;
                case SERVER_ERROR:
                case CHANGED:
                    if (embeddedFile) {
                        log.info("{} {} ({})",
                                strRes.getString("re-added"),
                                indexItemEntry.getPath().getFullPath(Joiner.on(File.separatorChar)),
                                BytesToSize.format(indexItemEntry.getScannedSize())
                        );
                    } else {
                        log.info(Markers.DETAIL, "{} {} ({} {})",
                                strRes.getString("patched"),
                                indexItemEntry.getPath().getFullPath(Joiner.on(File.separatorChar)),
                                BytesToSize.format(indexItemEntry.getScannedSize()),
                                strRes.format("deduplicated")
                        );
                    }
                    break;
                default:
                    break;
            }

            processRestState(item, indexItemEntry);
            return;
        }

        // Only primary misses add to the primary-missing size; the item is still processed below
        // when it is missing from any store.
        if (missingResults.isMissingFromPrimary()) {
            statistics.addPrimaryMissing(indexItemEntry.getScannedSize());
        }

        MissingEntry missingEntry = getMissingEntry(missingResults);
        Consumer<PayloadResult> resultLogger = getResultLogger(missingEntry);

        // New items are patched with no previous data, SERVER_ERROR and UNCHANGED go to
        // processMissingState, and changed items go to processPayload with patching allowed and
        // the inherited local-copy consumer.
        switch (state) {
            case ADDED:
            case ADDED_META_ERROR:
                processPayloadNew(indexItemEntry, item, missingEntry, resultLogger);
                break;
            case SERVER_ERROR:
            case UNCHANGED:
                processMissingState(indexItemEntry, item, missingEntry, resultLogger);
                break;
            case CHANGED:
            case CHANGED_META_ERROR:
                processPayload(indexItemEntry, item, true, missingEntry, resultLogger, localCopyResultConsumer);
                break;
            case UNCHANGED_META_ERROR:
            case META:
            case CHANGED_PROCESS_ERROR:
            case ADDED_PROCESS_ERROR:
            case ADDED_SCAN_ERROR:
            case UNCHANGED_SCAN_ERROR:
                // Error and metadata-only states are re-sent only to fill a missing local copy,
                // and then with MissingEntry.FROM_LOCAL_COPY in place of the classified entry,
                // even when the primary store was also flagged; otherwise they are finished like
                // items with nothing missing.
                if (missingEntry.isMissingFrom(PayloadTypeId.LOCAL_COPY_ID)) {
                    processMissingState(
                            indexItemEntry,
                            item,
                            MissingEntry.FROM_LOCAL_COPY, resultLogger);
                } else {
                    log.debug(MessageFormat.format("Ignoring SP, request for missing, regarding state: {0}", state));
                    processRestState(item, indexItemEntry);
                }
                break;
            default:
                // Any other IndexEntryState aborts the visit with IllegalStateException.
                throw new IllegalStateException("PreIndex Item has illegal state: " + state);
        }
    }

    // A primary miss goes through the injected visitor; a miss only from other stores is logged
    // and counted by the deduplication visitor.
    private Consumer<PayloadResult> getResultLogger(MissingEntry missingEntry) {
        return missingEntry.isMissingFromPrimary() ? resultConsumer : dedupResultConsumer;
    }

    private void processPayloadNew(
            IndexItemCommonEntry indexItem,
            ScanItem scanItem,
            MissingEntry missingEntry,
            Consumer<PayloadResult> resultConsumer) {

        // Takes the next id from itemCounter before patching, so the counter advances even if the
        // patch does not succeed.
        int currentId = itemCounter.getAndIncrement();
        // A new item has no previous entry or cache to patch against
        IndexItemCommonEntry previousEntry = null;
        CacheEntryReader cacheEntryReader = null;

        // Progress is started with the item's size and path before patching and cleared
        // afterwards, so it reflects only the current item.
        progress.start(scanItem.getSize(), indexItem.getPath());
        PayloadResult result
                = patcher.patch(indexWriter, scanItem, currentId, progress, previousEntry, cacheEntryReader, missingEntry, indexItem);
        progress.clear();

        // The chosen logger, not this method, records the outcome in statistics and the log.
        resultConsumer.accept(result);
    }

    // Finishes an item without sending data: the inherited overload runs first with an identity
    // mapping, so the entry is passed on as is, then statistics are updated by state. For example
    // a CHANGED entry with a thumbprint size of 4096 adds 4096 to the changed size, each
    // meta-error state adds one meta error, and the two process-error states record a ProcessError
    // for the path.
    private void processRestState(ScanEntry scanEntry, IndexItemCommonEntry indexEntry) {
        processRestState(scanEntry, indexEntry, indexItemCommonEntry -> indexItemCommonEntry);

        switch (indexEntry.getState()) {
            case ADDED:
                statistics.addAddedSize(indexEntry.getThumbprint().getSize());
                break;
            case CHANGED:
                statistics.addChangedSize(indexEntry.getThumbprint().getSize());
                break;
            case UNCHANGED_META_ERROR:
            case CHANGED_META_ERROR:
            case ADDED_META_ERROR:
                statistics.addMetaErrors(1);
                break;
            case CHANGED_PROCESS_ERROR:
                statistics.addPatchedItemError(
                        ProcessError.fromRestStateProcessing(scanEntry.getPath()));
                break;
            case ADDED_PROCESS_ERROR:
                statistics.addAddedItemError(
                        ProcessError.fromRestStateProcessing(scanEntry.getPath()));
                break;
            default:
                break;
        }
    }

    // Ignores the caller's manager and builds one from previousCacheReader with a null second
    // argument, so the base lookup always works against previousCacheReader.
    @Override
    protected CacheEntryReader getCacheEntryReader(
            IndexItemCommonEntry indexItem,
            boolean allowPatch,
            CacheEntryManager cacheEntryManager) {
        return super.getCacheEntryReader(indexItem, allowPatch, new CacheEntryManager(previousCacheReader, null));
    }
}

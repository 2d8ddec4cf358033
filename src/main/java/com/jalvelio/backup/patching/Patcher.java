package com.jalvelio.backup.patching;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.payload.PatchProgress;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Stub;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one item of a mount point: it reads the item's streams, lets the item processor write the
 * data (as a patch against the previous backup where a cache entry allows it), records the
 * footprints in the new cache and writes the item's entry to the new index under the id it was
 * given. Items are handled one at a time, so one patcher serves one mount point on one thread.
 */
public class Patcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(Patcher.class);

    private final ItemProcessor itemProcessor;
    private final CacheWriter cacheWriter;
    private final MountInput mountInput;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final HardLinkRegistry hardLinkRegistry;
    private final ExtraDataKeyFilter extraDataKeyFilter;

    public Patcher(ItemProcessor itemProcessor,
                   CacheWriter cacheWriter,
                   MountInput mountInput,
                   StringResource strRes,
                   CancellationToken cancellationToken,
                   HardLinkRegistry hardLinkRegistry,
                   ExtraDataKeyFilter extraDataKeyFilter) {
        this.itemProcessor = Preconditions.checkNotNull(itemProcessor, "itemProcessor");
        this.cacheWriter = Preconditions.checkNotNull(cacheWriter, "cacheWriter");
        this.mountInput = Preconditions.checkNotNull(mountInput, "mountInput");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        this.hardLinkRegistry = Preconditions.checkNotNull(hardLinkRegistry, "hardLinkRegistry");
        this.extraDataKeyFilter = Preconditions.checkNotNull(extraDataKeyFilter, "extraDataKeyFilter");
    }

    /**
     * Sends a new or changed item. Without a previous entry or without its cache entry the item
     * is sent whole; otherwise only the blocks whose footprints changed. The item is opened here
     * and closed again before returning.
     *
     * @param currentId       the id the item gets in the new index
     * @param previousEntry   the item in the previous backup, null for a new item
     * @param cacheEntryReader the footprints of the previous entry, null when it cannot be patched
     * @param indexItem       the entry the earlier stages recorded for the item
     */
    public PayloadResult patch(IndexOutput indexWriter,
                               ScanItem scanItem,
                               int currentId,
                               PatchProgress progress,
                               @Nullable IndexItemCommonEntry previousEntry,
                               @Nullable CacheEntryReader cacheEntryReader,
                               MissingEntry missingEntry,
                               IndexItemCommonEntry indexItem) {
        // A cancelled backup throws here, before a cache entry writer is created or the item is
        // opened.
        checkCancelled();
        // A null previous entry or a null cache entry reader both give a detail that sends the
        // item whole.
        ItemPatchDetail patchDetail = ItemPatchDetail.calculatePatchDetail(previousEntry, cacheEntryReader);
        // The previous entry's id is passed on as the patch basis; a new item has none.
        OptionalInt baseItemId = previousEntry == null ? OptionalInt.empty() : OptionalInt.of(previousEntry.getId());
        // The writer exists before the item is opened, so even a failed open has a cache entry
        // that finish closes.
        CacheEntryWriter cacheEntryWriter = createCacheEntryWriter(currentId);
        ItemOutcome outcome;
        try (ItemInput itemInput = mountInput.openItem(scanItem)) {
            outcome = process(itemInput, scanItem, currentId, progress, patchDetail, baseItemId,
                    cacheEntryReader, cacheEntryWriter, missingEntry, indexItem);
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            // The item could not be opened (or closed): it keeps its previous data and footprints.
            outcome = new ItemOutcome(itemProcessor.processError(scanItem, currentId, patchDetail, cacheEntryWriter,
                    cacheEntryReader, null, ex, 0), scanItem.getExtra(), 0);
        }
        // Both the processed outcome and the error outcome end here, so the item always gets an
        // index entry unless an unchecked exception escapes.
        return finish(indexWriter, scanItem, currentId, indexItem, cacheEntryWriter, outcome);
    }

    /**
     * Sends an item that was added since the previous backup, read from an input the caller has
     * already opened and keeps owning. The item is new to every payload channel.
     */
    public PayloadResult copy(ScanItem scanItem,
                              IndexOutput indexWriter,
                              ItemInput itemInput,
                              int currentId,
                              PatchProgress progress,
                              IndexItemCommonEntry indexItem) {
        checkCancelled();
        // No previous entry and no cache reader, so the item is always sent whole.
        ItemPatchDetail patchDetail = ItemPatchDetail.calculatePatchDetail(null, null);
        CacheEntryWriter cacheEntryWriter = createCacheEntryWriter(currentId);
        ItemOutcome outcome;
        try {
            // The caller opened this input and closes it; it is deliberately not wrapped in
            // try-with-resources here.
            outcome = process(itemInput, scanItem, currentId, progress, patchDetail, OptionalInt.empty(),
                    null, cacheEntryWriter, MissingEntry.FROM_PRIMARY, indexItem);
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            outcome = new ItemOutcome(itemProcessor.processError(scanItem, currentId, patchDetail, cacheEntryWriter,
                    null, null, ex, 0), scanItem.getExtra(), 0);
        }
        return finish(indexWriter, scanItem, currentId, indexItem, cacheEntryWriter, outcome);
    }

    /**
     * A cancelled backup stops before the next item is opened.
     */
    private void checkCancelled() {
        if (cancellationToken.isCancelled()) {
            throw new PayloadInterruptedException(new BackupCancelledException(strRes, cancellationToken));
        }
    }

    private CacheEntryWriter createCacheEntryWriter(int currentId) {
        // The InterruptedIOException catch comes first because it is a subclass of IOException.
        try {
            // Footprints are MD5 hashes of 32 KiB blocks, as the item processor computes them.
            return cacheWriter.createEntryWriter(currentId, HashType.MD5, Patch._32KB);
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
    }

    /**
     * Reads every stream of the item. Meta streams add to the item's extra data; the data stream
     * is sent. A stub's data is never read (that would recall it), and an item without a data
     * stream is recorded as embedded (empty).
     */
    private ItemOutcome process(ItemInput itemInput,
                                ScanItem scanItem,
                                int currentId,
                                PatchProgress progress,
                                ItemPatchDetail patchDetail,
                                OptionalInt baseItemId,
                                @Nullable CacheEntryReader cacheEntryReader,
                                CacheEntryWriter cacheEntryWriter,
                                MissingEntry missingEntry,
                                IndexItemCommonEntry indexItem) throws IOException {
        Optional<? extends Stub> stub = itemInput.getStub();
        Optional<HardLink> hardLink = itemInput.readHardLink();

        ExtraMap extra = scanItem.getExtra();
        // The hard link is applied before the meta streams are read, so they add to the extra data
        // that already carries it.
        if (hardLink.isPresent()) {
            extra = hardLink.get().applyTo(extra);
        }

        ProcessItemResult result = null;
        // A stub's result is set before the stream loop, so the loop skips every data stream of a
        // stub.
        if (stub.isPresent()) {
            result = itemProcessor.processStub(scanItem, currentId, stub.get(), patchDetail, patchDetail.getNormalMode(),
                    patchDetail.getPreviousThumbprint().getSize(), cacheEntryReader, cacheEntryWriter);
        }

        int metaFailures = 0;
        // Each stream is closed by try-with-resources, including the data streams that are
        // skipped.
        for (Optional<ItemStream> stream = itemInput.readStream(); stream.isPresent(); stream = itemInput.readStream()) {
            try (ItemStream itemStream = stream.get()) {
                if (itemStream.isMeta()) {
                    MetaResult metaResult = ((ItemMetaStream) itemStream).applyTo(extra);
                    extra = metaResult.getExtraMap();
                    // Failures are only counted here; finish turns a count above zero into a meta
                    // error state.
                    metaFailures += metaResult.getFailureCount();
                } else if (result == null) {
                    result = processData(scanItem, currentId, (ItemDataStream) itemStream, progress, patchDetail, baseItemId,
                            cacheEntryReader, cacheEntryWriter, hardLink, missingEntry, indexItem);
                } else {
                    LOGGER.debug("Skipping further data stream of {}", scanItem.getPath());
                }
            }
        }
        // Reached with no stub and no data stream.
        if (result == null) {
            result = itemProcessor.processEmbeddedItem(scanItem, patchDetail);
        }
        // This runs after all meta streams, so the stub's preparation is the last change to the
        // extra data.
        if (stub.isPresent()) {
            extra = stub.get().prepareForBackup(extra);
        }
        return new ItemOutcome(result, extra, metaFailures);
    }

    /**
     * A hard link whose target was already sent in this run only refers to it; the first link of a
     * file is sent and then registered, so the later ones can refer to it.
     */
    private ProcessItemResult processData(ScanItem scanItem,
                                          int currentId,
                                          ItemDataStream dataStream,
                                          PatchProgress progress,
                                          ItemPatchDetail patchDetail,
                                          OptionalInt baseItemId,
                                          @Nullable CacheEntryReader cacheEntryReader,
                                          CacheEntryWriter cacheEntryWriter,
                                          Optional<HardLink> hardLink,
                                          MissingEntry missingEntry,
                                          IndexItemCommonEntry indexItem) {
        // A link already in the registry only refers to the data sent with the first link.
        if (hardLink.isPresent() && hardLinkRegistry.has(hardLink.get())) {
            return itemProcessor.processHardLink(scanItem, currentId, hardLinkRegistry.get(hardLink.get()), dataStream,
                    progress, patchDetail, cacheEntryWriter);
        }
        // NULL stands in for a missing hard link, so the commit below needs no separate check.
        HardLinkTracker hardLinkTracker = hardLink.isPresent() ? new PatcherHardLinkTracker(hardLink.get()) : HardLinkTracker.NULL;
        ProcessItemResult result = itemProcessor.processItem(scanItem, currentId, dataStream, progress, patchDetail, baseItemId,
                cacheEntryReader, cacheEntryWriter, hardLinkTracker, missingEntry, indexItem);
        // Unchanged and error results are not registered, so a later link to the same file is
        // looked up afresh.
        if (isSent(result.getState())) {
            // The position is taken before finish closes the cache entry.
            hardLinkTracker.commit(hardLinkRegistry, result.getThumbprint(), cacheEntryWriter.getPosition());
        }
        return result;
    }

    /**
     * Only an item whose data is now in the payload can be referred to by later hard links.
     */
    private static boolean isSent(IndexEntryState state) {
        return state == IndexEntryState.ADDED || state == IndexEntryState.CHANGED;
    }

    /**
     * Closes the item's cache entry and writes its index entry; a meta stream failure turns the
     * entry's state into the matching meta error.
     */
    private PayloadResult finish(IndexOutput indexWriter,
                                 ScanItem scanItem,
                                 int currentId,
                                 IndexItemCommonEntry indexItem,
                                 CacheEntryWriter cacheEntryWriter,
                                 ItemOutcome outcome) {
        // An item whose meta streams failed keeps its data state but is marked with the matching
        // meta error.
        IndexEntryState state = outcome.metaFailures > 0
                ? withMetaError(outcome.result.getState())
                : outcome.result.getState();
        IndexItemCommonEntry newIndexItem = new IndexItemCommonEntry(
                currentId,
                scanItem.getPath(),
                scanItem.getChangeTime(),
                scanItem.getLastModified(),
                scanItem.getLastAccessed(),
                scanItem.getSize(),
                indexItem.getDataFormat(),
                outcome.result.getThumbprint(),
                outcome.extra.filterKeys(extraDataKeyFilter::accept)).state(state);
        try {
            // The cache entry is closed before the index entry is written; if closing fails, no
            // index entry is written.
            cacheEntryWriter.close();
            indexWriter.writeItem(newIndexItem);
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
        // The warning is logged only after both writes succeeded.
        if (outcome.metaFailures > 0) {
            LOGGER.warn("{} meta stream(s) of {} could not be read", outcome.metaFailures, scanItem.getPath());
        }
        return outcome.result.getPayloadResult();
    }

    /**
     * META and UNCHANGED both map to UNCHANGED_META_ERROR; every other state is returned
     * unchanged.
     */
    private static IndexEntryState withMetaError(IndexEntryState state) {
        switch (state) {
            case ADDED:
                return state.changeTo(IndexEntryState.ADDED_META_ERROR);
            case CHANGED:
                return state.changeTo(IndexEntryState.CHANGED_META_ERROR);
            case META:
            case UNCHANGED:
                return state.changeTo(IndexEntryState.UNCHANGED_META_ERROR);
            default:
                return state;
        }
    }

    /**
     * What processing an item gave: the processor's result, the extra data for the index entry and
     * the number of meta streams that failed.
     */
    private static final class ItemOutcome {
        @Nonnull
        private final ProcessItemResult result;
        @Nonnull
        private final ExtraMap extra;
        private final int metaFailures;

        private ItemOutcome(ProcessItemResult result, ExtraMap extra, int metaFailures) {
            this.result = result;
            this.extra = extra;
            this.metaFailures = metaFailures;
        }
    }
}

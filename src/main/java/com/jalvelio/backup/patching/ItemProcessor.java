/*
 * Turns one scanned item into a payload entry, a list of cache footprints and an index state with
 * a PayloadResult. For items with data, processItem reads the item stream in 64 KiB chunks and
 * splits each chunk into at most two blocks at Patch._32KB. Each block is hashed into a footprint
 * that goes to the cache writer, and the block data or the previous footprints go to the payload
 * entry writer. Stubs, hard links and zero-length items take shorter paths that build the result
 * from existing thumbprints. I/O failures become error results through processError, which
 * restores the previous cache footprints. The chunk buffer, the footprint buffers and both digests
 * are instance fields, so calls on one instance must not overlap.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.payload.MissingItemModifiedException;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.Tracker;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Stub;
import com.jalvelio.vss.scan.ItemCheck;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.talrotro.shared.util.ExceptionUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Spliterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemProcessor.class);

    /**
     * Zero-length input given to the item check and to Hash.embedded for items that carry no data.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Each processing path opens a Tracker from this inside try-with-resources, so the tracked
     * scope closes on return and on exception alike.
     */
    @Nonnull
    private final BackupPerformance performanceService;
    /**
     * Polled before every chunk read, and once more after chunk processing, so a cancel stops an
     * item between chunks rather than mid-chunk.
     */
    @Nonnull
    private final CancellationToken cancellationToken;
    @Nonnull
    private final StringResource stringResource;
    /**
     * Decides per item whether a change set may skip chunks; the no-tracking factory passes
     * DISABLED_SUPPLIER here.
     */
    @Nonnull
    private final ItemChunkChangedSet.Supplier itemChunkChangedSetSupplier;

    /**
     * Passed only to the stub's thumbprint verification.
     */
    private final UUID accountId;
    private final MountPointPayloadWriter payloadWriter;
    private final VssComponentCheck vssComponentCheck;
    /**
     * Collects the footprint bytes of every block of one item in order; its digest, compounded
     * with Patch._32KB, becomes the item thumbprint's hash, so it must be reset before each item
     * and fed in chunk order.
     */
    private final MessageDigest dataDigest;
    /**
     * Reset and reused for every single block footprint, so its state never carries over between
     * blocks.
     */
    private final MessageDigest cacheDigest;
    /**
     * Shared with whatever asks for a stop; when its value equals the id of the item being
     * processed, the chunk loop ends and the item is reported as a storage platform error.
     */
    private final AtomicInteger stopItemId;

    /**
     * One reusable buffer for every read and skip. Footprints and item checks read its backing
     * array, so its contents are valid only until the next readChunk or skipChunk call.
     */
    private final ByteBuffer chunk = ByteBuffer.allocate(65536);
    /**
     * Scratch buffers that the cache reader fills with the previous footprints of a chunk's first
     * and second block.
     */
    private final byte[] footprintBuf1 = new byte[16];
    private final byte[] footprintBuf2 = new byte[16];

    /**
     * Builds a processor whose change set never limits reading, so every chunk of every item is
     * read and hashed.
     */
    public static ItemProcessor withoutChangeTracking(UUID accountId,
                                                      MountPointPayloadWriter payloadWriter,
                                                      VssComponentCheck vssComponentCheck,
                                                      MessageDigest dataDigest,
                                                      MessageDigest cacheDigest,
                                                      AtomicInteger stopItemId,
                                                      BackupPerformance performanceService,
                                                      CancellationToken cancellationToken,
                                                      StringResource stringResource) {
        return new ItemProcessor(accountId,
                                 payloadWriter,
                                 vssComponentCheck,
                                 dataDigest,
                                 cacheDigest,
                                 stopItemId,
                                 performanceService,
                                 cancellationToken,
                                 stringResource,
                                 ItemChunkChangedSet.DISABLED_SUPPLIER
        );
    }

    /**
     * Builds a processor whose change set may let unchanged chunks be skipped. The factory is
     * given the same 65536 size as the chunk buffer, and the change set is later queried by chunk
     * index. Any IOException from the factory leaves this method.
     */
    public static ItemProcessor withChangeTracking(UUID accountId,
                                                   MountPointPayloadWriter payloadWriter,
                                                   VssComponentCheck vssComponentCheck,
                                                   MessageDigest dataDigest,
                                                   MessageDigest cacheDigest,
                                                   AtomicInteger stopItemId,
                                                   BackupPerformance performanceService,
                                                   CancellationToken cancellationToken,
                                                   StringResource stringResource,
                                                   ItemChunkChangedSet.Supplier.Factory itemChunkChangedSupplierFactory) throws IOException {
        return new ItemProcessor(accountId,
                                 payloadWriter,
                                 vssComponentCheck,
                                 dataDigest,
                                 cacheDigest,
                                 stopItemId,
                                 performanceService,
                                 cancellationToken,
                                 stringResource,
                                 itemChunkChangedSupplierFactory.create(65536)
        );
    }

    /**
     * Private, so callers choose change tracking through one of the two factories.
     */
    private ItemProcessor(UUID accountId,
                          MountPointPayloadWriter payloadWriter,
                          VssComponentCheck vssComponentCheck,
                          MessageDigest dataDigest,
                          MessageDigest cacheDigest,
                          AtomicInteger stopItemId,
                          BackupPerformance performanceService,
                          CancellationToken cancellationToken,
                          StringResource stringResource,
                          ItemChunkChangedSet.Supplier itemChunkChangedSupplier) {
        this.accountId = accountId;
        this.payloadWriter = payloadWriter;
        this.vssComponentCheck = vssComponentCheck;
        this.dataDigest = dataDigest;
        this.cacheDigest = cacheDigest;
        this.stopItemId = stopItemId;
        this.performanceService = performanceService;
        this.cancellationToken = cancellationToken;
        this.stringResource = stringResource;
        this.itemChunkChangedSetSupplier = itemChunkChangedSupplier;
    }

    /**
     * Handles an item whose data is held elsewhere and given by a stub thumbprint, so no item data
     * is read. New items report ADDED, other modes report META and copy back the previous cache
     * footprints. A size of zero is routed to the embedded path. An IOException from verification
     * becomes an error result built from the last base thumbprint.
     */
    ProcessItemResult processStub(ScanItem scanItem,
                                  int currentItemId,
                                  Stub stub,
                                  ItemPatchDetail patchDetail,
                                  PatchMode patchMode,
                                  long previousSize,
                                  @Nullable CacheEntryReader cacheEntryReader,
                                  @Nonnull CacheEntryWriter cacheEntryWriter) {
        // Held in an AtomicReference so verifyAndCaptureBaseThumbprint can replace the value, and
        // the catch block reports whatever value it left behind.
        AtomicReference<Thumbprint> baseThumbprint = new AtomicReference<>(patchDetail.getPreviousThumbprint());
        try (Tracker ignored = performanceService.track("processing stub")) {
            stub.verifyAndCaptureBaseThumbprint(accountId, baseThumbprint);
            final Thumbprint thumbprint;

            // The zero-size check comes before the item check, so an empty stub never hits the
            // unsupported-check exception.
            if (stub.getThumbprint().getSize() == 0L) {
                return processEmbeddedItem(scanItem, patchDetail);
            }
            TreePath itemPath = scanItem.getPath();
            ItemCheck itemCheck = vssComponentCheck.getItemCheck(itemPath);
            // A stub supplies no bytes to feed a non-empty item check, so such a check is refused
            // instead of being passed partial data.
            if (ItemCheck.EMPTY != itemCheck) {
                throw new UnsupportedItemCheckOnStubException(stringResource);
            }

            thumbprint = stub.getThumbprint();
            // For a new item no cache footprints are written here; the result carries the stub
            // thumbprint with a patch size of 0.
            if (patchMode == PatchMode.ADDED_NEW) {
                return new ProcessItemResult(IndexEntryState.ADDED,
                                             thumbprint,
                                             PayloadResult.success(scanItem.getPath(),
                                                                   patchMode,
                                                                   previousSize,
                                                                   thumbprint.getSize(),
                                                                   0,
                                                                   thumbprint)
                );
            } else {
                // The footprints of the previous cache entry are copied into the writer, so the
                // cache keeps the same values as before the metadata-only patch.
                persistPreviousCacheEntry(cacheEntryReader, cacheEntryWriter);
                return new ProcessItemResult(IndexEntryState.META,
                                             thumbprint,
                                             PayloadResult.metadataPatched(scanItem.getPath(), 0, scanItem.getSize(), 0));
            }
        } catch (IOException ex) {
            // No entry writer exists on this path, so nothing is marked corrupt; the error carries
            // the normal mode and the base thumbprint as captured so far.
            return processError(scanItem,
                                currentItemId,
                                patchDetail.getNormalMode(),
                                baseThumbprint.get(),
                                cacheEntryWriter,
                                cacheEntryReader,
                                null,
                                ex,
                                0
            );
        }
    }

    /**
     * Builds the result for an item with no data: a thumbprint of size 0 with an embedded hash of
     * empty bytes. The state is ADDED for ADDED_NEW and CHANGED for any other embedded mode.
     * Nothing is written to the payload or the cache here.
     */
    ProcessItemResult processEmbeddedItem(ScanItem scanItem, ItemPatchDetail patchDetail) {
        ItemCheck itemCheck = vssComponentCheck.getItemCheck(scanItem.getPath());
        // The item check still runs once over zero bytes, so it sees every item, including empty
        // ones.
        itemCheck.check(EMPTY_BYTES, 0, 0);

        PatchMode mode = patchDetail.getEmbeddedMode();
        Thumbprint thumbprint = new Thumbprint(0, Hash.embedded(EMPTY_BYTES));

        PayloadResult success = PayloadResult.success(scanItem.getPath(),
                                                      mode,
                                                      0L,
                                                      0,
                                                      0,
                                                      thumbprint);

        return new ProcessItemResult(mode == PatchMode.ADDED_NEW ? IndexEntryState.ADDED : IndexEntryState.CHANGED,
                                     thumbprint, success);

    }

    /**
     * Handles an item that shares data with an item seen earlier. It writes references to that
     * item into the cache and the payload instead of footprints and data. It reads the stream only
     * when an item check needs the bytes. The result compares the linked thumbprint with the
     * previous one: if they differ, the state is ADDED or CHANGED, and if they are equal, it is
     * META.
     */
    ProcessItemResult processHardLink(ScanItem scanItem,
                                      int currentItemId,
                                      HardLinkValue hardLinkValue,
                                      ItemDataStream itemStream,
                                      Progress progress,
                                      ItemPatchDetail patchDetail,
                                      CacheEntryWriter cacheEntryWriter) {
        try (Tracker ignored = performanceService.track("processing hardlink")) {
            // The references are written before any data is read; a failure here leaves as
            // PayloadInterruptedException or PayloadProduceException rather than as an error
            // result.
            writeHardLinkReference(cacheEntryWriter,
                                   payloadWriter,
                                   hardLinkValue,
                                   currentItemId
            );
            TreePath itemPath = scanItem.getPath();
            ItemCheck itemCheck = vssComponentCheck.getItemCheck(itemPath);
            if (ItemCheck.EMPTY != itemCheck) {
                // Counts the bytes read so far, so a read failure partway through reports how much
                // was consumed.
                long dataLength = 0;
                try {
                    int amountRead;
                    while (true) {
                        if (cancellationToken.isCancelled()) {
                            throw new BackupCancelledException(stringResource, cancellationToken);
                        }

                        amountRead = readChunk(itemStream, progress);
                        // readChunk returns the stream's read count, and the loop ends only when
                        // that count is 0.
                        if (amountRead == 0) {
                            break;
                        }

                        // The item check has to see every block of the linked item's data
                        itemCheck.check(chunk.array(), 0, amountRead);
                        dataLength += amountRead;

                        payloadWriter.serviceSmokeSignals();
                    }
                } catch (InterruptedIOException ex) {
                    throw new PayloadInterruptedException(ex);
                } catch (IOException ex) {
                    // Passes no reader and no entry writer, so the error path takes the cache
                    // writer's revert branch and marks no entry corrupt.
                    return processError(scanItem,
                                        currentItemId,
                                        patchDetail,
                                        cacheEntryWriter,
                                        null,
                                        null,
                                        ex,
                                        dataLength
                    );
                }
            }
            Thumbprint thumbprint = hardLinkValue.getThumbprint();
            // A linked thumbprint that differs from the previous one is a content change, and the
            // patch size reported is the linked thumbprint's size.
            if (!patchDetail.getPreviousThumbprint().equals(thumbprint)) {
                PatchMode mode = patchDetail.getNormalMode();
                long previousSize = patchDetail.getPreviousThumbprint().getSize();

                PayloadResult success = PayloadResult.success(itemPath,
                                                              mode,
                                                              previousSize,
                                                              scanItem.getSize(),
                                                              thumbprint.getSize(),
                                                              thumbprint);

                return new ProcessItemResult(mode == PatchMode.ADDED_NEW ? IndexEntryState.ADDED : IndexEntryState.CHANGED,
                                             thumbprint,
                                             success);
            } else {
                // META = Metadata Patched
                PayloadResult success = PayloadResult.metadataPatched(itemPath, 0, scanItem.getSize(), scanItem.getSize());
                return new ProcessItemResult(IndexEntryState.META, thumbprint, success);
            }
        }
    }

    /**
     * Writes the cache reference position and the payload references of the linked item for the
     * current item id. The two I/O failure kinds are rethrown as the payload exceptions used
     * elsewhere in this class.
     */
    private void writeHardLinkReference(CacheEntryWriter cacheEntryWriter,
                                        MountPointPayloadWriter payloadWriter,
                                        HardLinkValue hardLinkValue,
                                        int currentItemId) {
        try {
            cacheEntryWriter.seek(cacheEntryWriter.getPosition());
            cacheEntryWriter.writeReference(hardLinkValue.getCacheReferencePosition());

            payloadWriter.writeReferenceEntry(currentItemId, hardLinkValue.getPayloadReferences());
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
    }

    /**
     * Holds the previous backup's footprints for the two blocks of one chunk. The first is
     * required and the second is null when no second footprint was read.
     */
    private static class FootprintData {
        private final Hash first;
        private final Hash second;

        /**
         * A null first footprint fails fast with NullPointerException; getPreviousFootprints only
         * builds this when the first hash exists.
         */
        FootprintData(@Nonnull Hash fp1, Hash fp2) {
            this.first = Preconditions.checkNotNull(fp1);
            this.second = fp2;
        }

        Hash getFirst() {
            return first;
        }

        Optional<Hash> getSecond() {
            return Optional.ofNullable(second);
        }

        byte[] getFirstData() {
            return first.getData();
        }

        Optional<byte[]> getSecondData() {
            return getSecond().map(Hash::getData);
        }

    }

    /**
     * This class holds information about the result
     * of processing an item in chunks.
     */
    private static class ProcessItemChunkResult {
        /**
         * Set when the item data stream reached its end without yielding any data.
         */
        private final boolean zeroLenProcessed;

        /**
         * Counts the amount of data written by the payload entry writer.
         */
        private final long lengthOfBytesWritten;

        /**
         * The amount of bytes that were read from the item data stream.
         */
        private final long lengthOfBytesProcessed;

        /**
         * Values are fixed at construction and read directly by the enclosing class.
         */
        ProcessItemChunkResult(boolean zeroLenProcessed,
                               long lengthOfBytesWritten,
                               long lengthOfBytesProcessed) {
            this.zeroLenProcessed = zeroLenProcessed;
            this.lengthOfBytesWritten = lengthOfBytesWritten;
            this.lengthOfBytesProcessed = lengthOfBytesProcessed;
        }

        /**
         * Starting value in processItem, so an error thrown before chunk processing returns
         * reports zero bytes processed.
         */
        static final ProcessItemChunkResult UNPROCESSED = new ProcessItemChunkResult(false, 0, 0);
    }

    /**
     * Splits a chunk into two stages: the stream produces the chunk after its read or skip, and
     * the writer does the footprint and payload work. The stream is sequential, so each chunk's
     * write runs before the next tryAdvance reads into the shared buffer.
     */
    private interface ItemChunk {
        interface Writer {
            void write();
        }
        Writer createWriter();
    }

    /**
     * Streams one item's data chunk by chunk into a payload entry and the cache, then classifies
     * the outcome. Cancellation throws, a platform stop gives a SERVER_ERROR result, and an item
     * with no bytes at all takes the embedded path. Any other item goes to post-processing against
     * the previous and current thumbprints. I/O errors become error results, except interrupted
     * I/O, which is rethrown as PayloadInterruptedException. Other exceptions are rethrown
     * unchecked.
     */
    ProcessItemResult processItem(@Nonnull ScanItem scanItem,
                                  final int currentItemId,
                                  @Nonnull ItemDataStream itemStream,
                                  @Nonnull Progress progress,
                                  @Nonnull ItemPatchDetail patchDetail,
                                  @Nonnull OptionalInt baseItemId,
                                  @Nullable CacheEntryReader cacheEntryReader,
                                  @Nonnull CacheEntryWriter cacheEntryWriter,
                                  HardLinkTracker hardLinkTracker,
                                  MissingEntry missingEntry,
                                  IndexItemCommonEntry currentItem) {

        // Local class that captures this call's parameters, so the nested chunk logic can use them
        // without passing them along. Its entry writer is created once per item and used by every
        // later step.
        class ProcessItemHelper {
            private final TreePath itemPath;
            private final ItemCheck itemCheck;
            private final MountPointPayloadEntryWriter entryWriter;

            private ProcessItemHelper() {
                this.itemPath = scanItem.getPath();
                this.itemCheck = ItemProcessor.this.vssComponentCheck.getItemCheck(itemPath);
                this.entryWriter = ItemProcessor.this.payloadWriter.createEntryWriter(baseItemId, missingEntry);
            }

            /**
             * Read both between chunks and after the loop, so a stop set mid-item ends reading and
             * also selects the stopped result.
             */
            private boolean isProcessingStopRequestedByPlatform() {
                return stopItemId.get() == currentItemId;
            }

            private MountPointPayloadEntryWriter getEntryWriter() {
                return entryWriter;
            }

            /**
             * Builds the thumbprint from the bytes processed and the digest of all footprints.
             * When the item is present in primary, a thumbprint equal to the current index item's
             * thumbprint is taken as already stored. So is one equal to the previous thumbprint,
             * which is reported as META. In both cases the entry is closed with entryUnchanged. In
             * every other case, including an item missing from primary, the entry is ended with
             * writeEntryEnd and its returned size is added to the patch size.
             */
            private ProcessItemResult doItemPostProcessing(ProcessItemChunkResult chunkProcessingResult) throws MissingItemModifiedException {
                long patchSize = chunkProcessingResult.lengthOfBytesWritten;
                long dataLength = chunkProcessingResult.lengthOfBytesProcessed;

                // The size includes bytes skipped as unchanged, because totalBytesRead adds skip
                // counts as well as read counts.
                Thumbprint thumbprint = new Thumbprint(dataLength, Hash.compound(dataDigest.digest(), Patch._32KB));

                long previousTotalSize = patchDetail.getPreviousThumbprint().getSize();

                // Here the content differs from the previous backup but matches the current index
                // item, so the entry is closed as unchanged while the result still reports a
                // change.
                if (!missingEntry.isMissingFromPrimary()
                        && !patchDetail.getPreviousThumbprint().equals(thumbprint)
                        && thumbprint.equals(currentItem.getThumbprint())) {
                    entryWriter.entryUnchanged(currentItemId, thumbprint, hardLinkTracker);
                    PayloadResult success = PayloadResult.success(itemPath,
                                                                  patchDetail.getNormalMode(),
                                                                  previousTotalSize,
                                                                  dataLength,
                                                                  patchSize,
                                                                  thumbprint
                    );
                    return new ProcessItemResult(patchDetail.getNormalMode() == PatchMode.ADDED_NEW ? IndexEntryState.ADDED
                                                         : IndexEntryState.CHANGED, thumbprint, success);
                } else if (!missingEntry.isMissingFromPrimary() && patchDetail.getPreviousThumbprint().equals(thumbprint)) {
                    entryWriter.entryUnchanged(currentItemId, thumbprint, hardLinkTracker);
                    PayloadResult success = PayloadResult.metadataPatched(itemPath, 0, scanItem.getSize(), scanItem.getSize());
                    return new ProcessItemResult(IndexEntryState.META, thumbprint, success);
                } else {
                    patchSize += entryWriter.writeEntryEnd(currentItemId, thumbprint, hardLinkTracker);
                    PayloadResult success = PayloadResult.success(itemPath,
                                                                  patchDetail.getNormalMode(),
                                                                  previousTotalSize,
                                                                  dataLength,
                                                                  patchSize,
                                                                  thumbprint
                    );
                    return new ProcessItemResult(patchDetail.getNormalMode() == PatchMode.ADDED_NEW ? IndexEntryState.ADDED
                                                         : IndexEntryState.CHANGED, thumbprint, success);
                }
            }

            /**
             * Marks the entry stopped and restores the previous cache footprints. It then returns
             * SERVER_ERROR with the previous thumbprint and a localized storage-platform message,
             * and the error length is the bytes processed up to the stop.
             */
            private ProcessItemResult processStoppedItem(ProcessItemChunkResult chunkProcessingResult) {
                entryWriter.entryStopped(currentItemId);
                persistPreviousCacheEntry(cacheEntryReader, cacheEntryWriter);

                PatchMode mode = patchDetail.getNormalMode();

                String formattedMessage = MessageFormat.format(stringResource.getString("failed.to.0.1.due.to.an.error.on.the.storage.platform"),
                                                               mode.getMessageText(),
                                                               itemPath.getFullPath(Joiner.on(File.separatorChar)));
                PatchProcessException exception = new PatchProcessException(formattedMessage);


                PayloadResult error = PayloadResult.error(itemPath,
                                                          mode,
                                                          chunkProcessingResult.lengthOfBytesProcessed,
                                                          exception);

                return new ProcessItemResult(IndexEntryState.SERVER_ERROR,
                                             patchDetail.getPreviousThumbprint(),
                                             error
                );
            }

            /**
             * Returns the tracked change set only when both the supplier and the item allow it.
             * Otherwise it returns ALL_ITEMS_CHANGED, so no chunk is skipped on the strength of
             * the change map. previousSize is the size in the previous thumbprint.
             */
            private ItemChunkChangedSet makeChangedSet(long previousSize) throws IOException {
                if (itemChunkChangedSetSupplier.changeTrackingEnabled(scanItem) && itemSupportsChangeTracking()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("CBT enabled for item {}", scanItem.getPath().toJavaPath());
                    }
                    return itemChunkChangedSetSupplier.getChangedSet(previousSize, scanItem);
                } else {
                    return ItemChunkChangedSet.ALL_ITEMS_CHANGED;
                }
            }

            /**
             * Change tracking is refused when an item check needs every byte, when the entry
             * writer needs chunk data even for unchanged entries, or when the stream cannot skip.
             * Only the first reason found is logged.
             */
            private boolean itemSupportsChangeTracking() {
                if (!ItemCheck.EMPTY.equals(itemCheck)) {
                    logChangeTrackingDisabledForItem("ItemCheck required");
                    return false;
                } else if (entryWriter.writeRequiresChunkForUnchangedEntries()) {
                    logChangeTrackingDisabledForItem("Unsupported entryWriter");
                    return false;
                } else if (!itemStream.supportsSkipping()) {
                    logChangeTrackingDisabledForItem("Unsupported itemStream");
                    return false;
                }
                return true;
            }

            private void logChangeTrackingDisabledForItem(String reason) {
                LOGGER.debug("CBT disabled for item {}: {}", itemPath, reason);
            }

            /**
             * Starts the payload entry, resets the data digest and runs the chunk loop with this
             * item's change set. It returns the byte totals and the zero-length flag.
             */
            private ProcessItemChunkResult processChunks() throws IOException {

                // If the current index item is in SERVER_ERROR state, the entry is started with
                // Thumbprint.NONE instead of the previous thumbprint.
                Thumbprint previousPatchThumbprint = currentItem.getState() == IndexEntryState.SERVER_ERROR ? Thumbprint.NONE
                        : patchDetail.getPreviousThumbprint();
                entryWriter.writeEntryStart(currentItemId, previousPatchThumbprint);

                // The reset makes the item thumbprint cover only this item's footprints, since the
                // digest is shared across items.
                dataDigest.reset();

                // Holds the chunk loop for one item: the change set, the running State and the
                // lazy chunk stream.
                class ItemChunkProcessor {
                    private final ItemChunkChangedSet changedSet;

                    /**
                     * checkNotNull guards against a null reader; the only caller runs this after
                     * checking that the reader is not null. A null footprint from the reader
                     * becomes an empty Optional.
                     */
                    private Optional<Hash> readHash(byte[] footprintBuf) {
                        byte[] result = Preconditions.checkNotNull(cacheEntryReader).readFootprint(footprintBuf);
                        return Optional.ofNullable(result).map(Hash::md5);
                    }

                    /**
                     * Running totals for one item. totalBytesRead counts read and skipped bytes.
                     * totalBytesProcessed catches up to it only when a chunk writer finishes, and
                     * totalBytesWritten sums the payload writer's returned sizes.
                     */
                    static class State {
                        boolean eofDataRead = false;
                        int chunkReadIndex = 0;
                        int lastBytesRead = 0;
                        long totalBytesRead = 0;
                        long totalBytesProcessed = 0;
                        long totalBytesWritten = 0;
                    }
                    private State state;

                    /**
                     * Creates a fresh State, then a non-parallel stream whose spliterator never
                     * splits and yields chunks one at a time until hasNext is false.
                     */
                    private Stream<ItemChunk> createChunkStream() {
                        state = new State();
                        return StreamSupport.stream(new Spliterator<ItemChunk>() {
                            @Override
                            public boolean tryAdvance(Consumer<? super ItemChunk> action) {
                                boolean allowAdvance = hasNext();
                                if (allowAdvance) {
                                    action.accept(next());
                                }
                                return allowAdvance;
                            }

                            @Override
                            public Spliterator<ItemChunk> trySplit() {
                                return null;
                            }

                            @Override
                            public long estimateSize() {
                                return 0;
                            }

                            @Override
                            public int characteristics() {
                                return 0;
                            }
                        }, false);
                    }

                    /**
                     * Checked before each chunk is produced: after end of data, after a platform
                     * stop, or after cancellation, no further read happens.
                     */
                    private boolean hasNext() {
                        boolean abortProcess = isEofDataRead() || itemProcessingStopped();
                        return !abortProcess;
                    }

                    private boolean itemProcessingStopped() {
                        return isProcessingStopRequestedByPlatform() || cancellationToken.isCancelled();
                    }

                    private boolean isEofDataRead() {
                        return state.eofDataRead;
                    }

                    /**
                     * Reads the previous footprints for this chunk index, then decides whether the
                     * chunk changed. It reads the chunk if so and skips it if not, and updates the
                     * totals and the end-of-data flag. It returns a chunk whose writer does the
                     * rest.
                     */
                    private ItemChunk next() {
                        try {
                            Optional<FootprintData> previousFootprints = getPreviousFootprints();
                            boolean previousFootprintAbsent = previousFootprints.isEmpty();

                            // A chunk counts as changed when there are no previous footprints to
                            // reuse, for example beyond the previous item's end, or when the
                            // change set flags its index.
                            boolean chunkChanged = previousFootprintAbsent || changeMapIndicatesChange();

                            state.lastBytesRead = chunkChanged
                                    ? readChunk(itemStream, progress)
                                    : skipChunk(itemStream, progress);

                            state.totalBytesRead += state.lastBytesRead;
                            // Any count of 0 or less ends the loop, and the chunk built for it
                            // writes nothing.
                            state.eofDataRead = state.lastBytesRead <= 0;

                            logChangeDueToPreviousFootprintAbsence(previousFootprintAbsent);

                            // The index is queried before this increment and logged before it, so
                            // both see the current chunk; the next call sees the next index.
                            state.chunkReadIndex++;

                            // get() is safe in the unchanged branch, because chunkChanged is true
                            // whenever the footprints are absent.
                            return state.eofDataRead ? emptyChunk() : chunkChanged
                                    ? changedItemChunk(getBlockLength(), previousFootprints)
                                    : unchangedItemChunk(getBlockLength(), previousFootprints.get());

                        } catch (IOException ex) {
                            // Packed into an unchecked exception so it can leave the spliterator;
                            // processChunks below unpacks it back to IOException.
                            throw ExceptionUtils.pack(ex);
                        }
                    }

                    void logChangeDueToPreviousFootprintAbsence(boolean previousFootprintAbsent) {
                        if (LOGGER.isDebugEnabled() && previousFootprintAbsent && !state.eofDataRead) {
                            LOGGER.trace("CBT: No previous footprint. Chunk {} marked as changed", state.chunkReadIndex);
                        }
                    }

                    /**
                     * readFootprint is called twice per chunk whenever a reader exists, whether or
                     * not a second block existed. If the first read yields nothing, the chunk has
                     * no previous footprints, even if the second read returned one.
                     */
                    private Optional<FootprintData> getPreviousFootprints() {
                        if (cacheEntryReader != null) {
                            Hash hash1 = readHash(footprintBuf1).orElse(null);
                            Hash hash2 = readHash(footprintBuf2).orElse(null);
                            if (hash1 != null) {
                                return Optional.of(new FootprintData(hash1, hash2));
                            }
                        }

                        return Optional.empty();
                    }

                    /**
                     * Hashes blockLen bytes of the chunk array from offset with cacheDigest; the
                     * reset keeps earlier blocks out of the result.
                     */
                    private Hash createFootPrint(int offset, int blockLen) {
                        cacheDigest.reset();
                        cacheDigest.update(chunk.array(), offset, blockLen);

                        return Hash.md5(cacheDigest.digest());
                    }

                    /**
                     * A no-op writer for the end-of-data step, so the stream's last element leaves
                     * the totals and the cache unchanged.
                     */
                    private ItemChunk emptyChunk() {
                        return () -> () -> {};
                    }

                    /**
                     * Splits the last read at Patch._32KB. A read shorter than Patch._32KB gives
                     * block1 equal to the read length and block2 equal to 0, so only one footprint
                     * is made. A read of Patch._32KB plus 100 bytes gives block1 equal to
                     * Patch._32KB and block2 equal to 100.
                     */
                    class BlockLength {
                        final int block1;
                        final int block2;

                        BlockLength() {
                            block1 = Math.min(state.lastBytesRead, Patch._32KB);
                            block2 = Math.max(state.lastBytesRead - Patch._32KB, 0);
                        }
                    }

                    private BlockLength getBlockLength() {
                        return new BlockLength();
                    }

                    /**
                     * Queried with the index of the chunk about to be read.
                     */
                    private boolean changeMapIndicatesChange() {
                        return changedSet.hasChanged(state.chunkReadIndex);
                    }

                    /**
                     * Creates a writer for an ItemChunk that did not change from previous backup
                     */
                    private ItemChunk unchangedItemChunk(BlockLength blockLength, FootprintData previousFootprints) {
                        // The chunk was skipped, so the buffer holds no data for it and null is
                        // passed. The previous footprints are written to the cache again and fed
                        // into the data digest, so the item hash is built from footprint values
                        // just as for a read chunk.
                        return () -> () -> {
                            ByteBuffer nullChunk = null;

                            Hash footprint1 = previousFootprints.getFirst();
                            writeFootprint(footprint1);
                            Hash footprint2 = previousFootprints.getSecond().orElse(null);
                            Optional.ofNullable(footprint2).ifPresent(this::writeFootprint);

                            byte[] footprint1Data = previousFootprints.getFirstData();
                            byte[] footprint2Data = previousFootprints.getSecondData().orElse(null);

                            state.totalBytesWritten += entryWriter.writeEntryData(state.lastBytesRead,
                                                                                  nullChunk,
                                                                                  blockLength.block1,
                                                                                  footprint1,
                                                                                  blockLength.block2,
                                                                                  footprint2,
                                                                                  footprint1Data,
                                                                                  footprint2Data
                            );
                            // totalBytesProcessed moves only after a successful write, so an error
                            // on a later chunk reports only chunks already written.
                            state.totalBytesProcessed = state.totalBytesRead;

                            dataDigest.update(footprint1Data);
                            if (footprint2Data != null)
                                dataDigest.update(footprint2Data);
                        };
                    }

                    /**
                     * Packs the IOException because it runs inside a lambda that cannot throw
                     * checked exceptions.
                     */
                    private void writeFootprint(Hash footprint) {
                        try {
                            cacheEntryWriter.writeFootprint(footprint);
                        } catch (IOException ex) {
                            throw ExceptionUtils.pack(ex);
                        }
                    }

                    /**
                     * Creates a new writer for an ItemChunk that changed since the previous backup
                     */
                    private ItemChunk changedItemChunk(BlockLength blockLength, Optional<FootprintData> previousFootprints) {
                        // Computes new footprints from the buffer: block1 from offset 0 and block2
                        // from Patch._32KB when it is not empty. The item check sees every byte
                        // read. Any previous footprints are passed along for the writer and are
                        // null when absent.
                        return () -> () -> {
                            Hash footprint1 = createFootPrint(0, blockLength.block1);
                            writeFootprint(footprint1);
                            Hash footprint2 = blockLength.block2 > 0 ? createFootPrint(Patch._32KB, blockLength.block2) : null;
                            Optional.ofNullable(footprint2).ifPresent(this::writeFootprint);

                            // Runs after the footprints go to the cache and before the payload
                            // write, over the full read length.
                            itemCheck.check(chunk.array(), 0, state.lastBytesRead);
                            state.totalBytesWritten += entryWriter.writeEntryData(state.lastBytesRead,
                                                                                  chunk,
                                                                                  blockLength.block1,
                                                                                  footprint1,
                                                                                  blockLength.block2,
                                                                                  footprint2,
                                                                                  previousFootprints.map(FootprintData::getFirstData).orElse(null),
                                                                                  previousFootprints.flatMap(FootprintData::getSecondData).orElse(null)
                            );
                            state.totalBytesProcessed = state.totalBytesRead;

                            dataDigest.update(footprint1.getData());
                            if (footprint2 != null)
                                dataDigest.update(footprint2.getData());
                        };
                    }

                    /**
                     * Drives the stream to its end. zeroLenProcessed is true only when end of data
                     * was reached with nothing read; a stop before the first read leaves it false.
                     * Packed exceptions are rethrown as their I/O cause, with the interrupted kind
                     * tried first so it keeps its type.
                     */
                    private ProcessItemChunkResult processChunks() throws IOException {
                        try {
                            createChunkStream()
                                    .map(ItemChunk::createWriter)
                                    .forEach(ItemChunk.Writer::write);
                            boolean zeroLenProcessed = isEofDataRead() && state.totalBytesRead == 0;
                            return new ProcessItemChunkResult(zeroLenProcessed, state.totalBytesWritten, state.totalBytesProcessed);
                        } catch (RuntimeException ex) {
                            ExceptionUtils.throwCauseIfInstanceOf(ex, InterruptedIOException.class);
                            ExceptionUtils.throwCauseIfInstanceOf(ex, IOException.class);
                            throw ex;
                        }
                    }

                    private ItemChunkProcessor(ItemChunkChangedSet changedSet) {
                        this.changedSet = changedSet;
                    }
                }

                // The change set is sized from the previous thumbprint's size, and building it may
                // throw IOException.
                return new ItemChunkProcessor(makeChangedSet(patchDetail.getPreviousThumbprint().getSize())).processChunks();
            }
        }

        // Created outside the try block, so a failure while creating the entry writer leaves this
        // method directly instead of becoming an error result.
        ProcessItemHelper processItemHelper = new ProcessItemHelper();

        // If processChunks throws, this stays UNPROCESSED, so an error raised during chunk
        // processing reports 0 bytes processed.
        ProcessItemChunkResult chunkProcessingResult = ProcessItemChunkResult.UNPROCESSED;
        try (Tracker ignored = performanceService.track("processing item")) {

            // Process all chunks until failed, complete, or stopped
            chunkProcessingResult = processItemHelper.processChunks();

            // Cancellation is checked first, so it wins over a stop request or a zero-length
            // result that came from the same run.
            if (cancellationToken.isCancelled()) {
                throw new BackupCancelledException(stringResource, cancellationToken);
            } else if (processItemHelper.isProcessingStopRequestedByPlatform()) {
                return processItemHelper.processStoppedItem(chunkProcessingResult);
            } else if (chunkProcessingResult.zeroLenProcessed) {
                // An item that yielded no bytes is reported through the embedded-item path, with a
                // zero-size thumbprint.
                return processEmbeddedItem(scanItem, patchDetail);
            } else {
                return processItemHelper.doItemPostProcessing(chunkProcessingResult);
            }
        } catch (Exception e) {
            // Unpacking reaches I/O causes wrapped by the chunk lambdas; within that branch the
            // interrupted kind is tested first, since it is also an IOException.
            Throwable unpacked = ExceptionUtils.unpack(e);
            if (unpacked instanceof IOException ioEx) {
                if (unpacked instanceof InterruptedIOException iioEx) {
                    throw new PayloadInterruptedException(iioEx);
                } else {
                    return processError(scanItem,
                                        currentItemId,
                                        patchDetail,
                                        cacheEntryWriter,
                                        cacheEntryReader,
                                        processItemHelper.getEntryWriter(),
                                        ioEx,
                                        chunkProcessingResult.lengthOfBytesProcessed
                    );
                }
            } else {
                // Unchecked exceptions are rethrown unchanged, and checked ones, such as
                // MissingItemModifiedException from post-processing, are packed into an unchecked
                // wrapper.
                ExceptionUtils.throwIfInstanceOf(e, RuntimeException.class);
                throw ExceptionUtils.pack(e);
            }
        }
    }

    /**
     * Takes the normal mode and the previous thumbprint from patchDetail, then defers to the full
     * overload.
     */
    ProcessItemResult processError(@Nonnull ScanItem scanItem,
                                   int currentItemId,
                                   @Nonnull ItemPatchDetail patchDetail,
                                   @Nonnull CacheEntryWriter cacheEntryWriter,
                                   @Nullable CacheEntryReader cacheEntryReader,
                                   @Nullable MountPointPayloadEntryWriter entryWriter,
                                   @Nonnull Exception ex,
                                   long dataLength) {
        return processError(scanItem,
                            currentItemId,
                            patchDetail.getNormalMode(),
                            patchDetail.getPreviousThumbprint(),
                            cacheEntryWriter,
                            cacheEntryReader,
                            entryWriter,
                            ex,
                            dataLength
        );
    }

    /**
     * Marks the entry corrupt when an entry writer exists and restores the previous cache
     * footprints. It then returns an error state chosen by mode, carrying the previous thumbprint,
     * so the index keeps the earlier content. The original exception is both the cause and a
     * suppressed exception of the wrapper.
     */
    private ProcessItemResult processError(@Nonnull ScanItem scanItem,
                                           int currentItemId,
                                           @Nonnull PatchMode patchMode,
                                           @Nonnull Thumbprint previousThumbprint,
                                           @Nonnull CacheEntryWriter cacheEntryWriter,
                                           @Nullable CacheEntryReader cacheEntryReader,
                                           @Nullable MountPointPayloadEntryWriter entryWriter,
                                           @Nonnull Exception ex,
                                           long dataLength) {
        try (Tracker ignored = performanceService.track("processing error")) {
            if (entryWriter != null) {
                entryWriter.entryCorrupt(currentItemId);
            }
            persistPreviousCacheEntry(cacheEntryReader, cacheEntryWriter);

            PatchProcessException exception = new PatchProcessException(ItemProcessorFormatter.formatProcessError(stringResource,
                                                                                                                  scanItem,
                                                                                                                  patchMode,
                                                                                                                  ex), ex);
            exception.addSuppressed(ex);
            return new ProcessItemResult(getErrorState(patchMode),
                                         previousThumbprint,
                                         PayloadResult.error(scanItem.getPath(), patchMode, dataLength, exception));
        }
    }

    /**
     * ADDED_NEW maps to ADDED_PROCESS_ERROR, and every other mode maps to CHANGED_PROCESS_ERROR.
     */
    private IndexEntryState getErrorState(PatchMode mode) {
        if (mode == PatchMode.ADDED_NEW) {
            return IndexEntryState.ADDED_PROCESS_ERROR;
        } else {
            return IndexEntryState.CHANGED_PROCESS_ERROR;
        }
    }

    /**
     * Clears the buffer, reads into it and flips it, then sets the limit to the count the stream
     * returned. The same count is added to the progress and returned, and 0 marks end of data for
     * callers.
     */
    private int readChunk(@Nonnull ItemDataStream itemStream, @Nonnull Progress progress)
            throws IOException {
        chunk.clear();
        int peek = itemStream.read(chunk);
        chunk.flip();
        chunk.limit(peek);
        progress.add(peek);
        return peek;
    }

    /**
     * Moves the stream forward by up to one buffer's capacity without filling the buffer. The
     * limit and the progress still advance by the skipped count, so totals match a real read of
     * the same length.
     */
    private int skipChunk(ItemDataStream itemStream, Progress progress) throws IOException {
        chunk.clear();
        int peek = itemStream.skip(chunk.array().length);
        chunk.flip();
        chunk.limit(peek);
        progress.add(peek);
        return peek;
    }

    /**
     * With a reader, it rewinds the reader, restarts the writer and copies every previous
     * footprint until readFootprint returns null, so the cache entry ends up equal to the previous
     * one. Without a reader there is nothing to copy and the writer is reverted. Interrupted I/O
     * and other I/O failures become the two payload exceptions.
     */
    private void persistPreviousCacheEntry(@Nullable CacheEntryReader cacheEntryReader, @Nonnull CacheEntryWriter cacheEntryWriter) {
        try {
            if (cacheEntryReader != null) {
                byte[] hashData = new byte[16];
                cacheEntryReader.reset();
                cacheEntryWriter.restart();
                while (cacheEntryReader.readFootprint(hashData) != null) {
                    cacheEntryWriter.writeFootprint(Hash.md5(hashData));
                }
            } else {
                cacheEntryWriter.revert();
            }
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
    }

}

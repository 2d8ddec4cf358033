/*
 * Turns each pre-index entry (an index entry tagged with a scan state) back into a scan entry and
 * decides, by state, how it reaches the new index and the cache. Entries that stay as they were
 * are carried forward through IndexEntryNoChangeVisitor and the previous index. Metadata-only
 * entries reopen the item or link to reread metadata. Changed, added or missing content goes
 * through the Patcher, and hard links reuse a thumbprint held in the hard-link registry. Each new
 * item takes its id from the shared item counter, and every item or link write passes through a
 * decorated IndexOutput that runs the unselected-link evaluator first. Write failures become
 * PayloadInterruptedException when the IOException is an InterruptedIOException, and
 * PayloadProduceException otherwise.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.MissingMountPointsVolume;
import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.MissingEntryFactory;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.patching.HardLinkReference;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.backup.patching.ItemProcessorFormatter;
import com.jalvelio.backup.patching.PatchMode;
import com.jalvelio.backup.patching.PatchProcessException;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.DecoratorAdapterIndexOutput;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.FileId;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemMetaInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.Stub;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadProducer implements IndexEntryVisitor {

  private static final Logger LOGGER = LoggerFactory.getLogger(PayloadProducer.class);

  private final CacheEntryManager cacheEntryManager;
  /**
   * Holds the decorated output returned by unselectedLinkEvaluatingIndexOutput, so items and links
   * written here, or by the helpers it is passed to, are evaluated before being written.
   */
  private final IndexOutput indexWriter;
  private final MountInput mountInput;
  private final Patcher patcher;
  /**
   * Shared source of ids for newly written items: each path that writes a new item calls
   * getAndIncrement once, and visit(IndexItemCommonEntry) reads the current value for remapping.
   */
  private final IntCounter itemCounter;
  private final StringResource strRes;
  private final Consumer<PayloadResult> resultConsumer;
  private final PatchProgress progress;
  private final UUID accountId;
  private final MissingEntryFactory missingEntryFactory;
  private final PayloadMissingEntryClassifier missingEntryClassifier;
  /**
   * Maps a logical tree path to a physical one; getPhysicalPath treats a null result as "no
   * redirection".
   */
  private final Function<TreePath, TreePath> redirectionFunction;
  private final LocalRemapService localRemapService;
  /**
   * Maps a hard link to a reference holding its thumbprint, lookup id and an optional cache
   * position; processHardlink and processMetaCacheEntry store updated references back into it.
   */
  private final HardLinkReferenceRegistry hardLinkReferenceRegistry;
  private final PreviousIndexReaderUtil previousIndexReaderUtil;
  /**
   * processPayload sends a result here, instead of to resultConsumer, when the content is not
   * missing from primary and the entry state is UNCHANGED or CHANGED_PROCESS_ERROR.
   */
  final Consumer<PayloadResult> localCopyResultConsumer;
  /**
   * When true, handleHardlink processes the full content for the local copy instead of writing a
   * reference item.
   */
  private final boolean localCopyEnable;
  private final UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator;

  public PayloadProducer(
      final UUID accountId,
      @Nonnull IndexOutput indexWriter,
      @Nonnull final CacheWriter cacheWriter,
      @Nullable final CacheReader cacheReader,
      @Nonnull final MountInput mountInput,
      @Nonnull final Patcher patcher,
      final IntCounter itemCounter,
      @Nonnull final ProcessedStatisticsAccumulator statistics,
      @Nonnull StringResource strRes,
      @Nonnull MissingEntryFactory missingEntryFactory,
      PayloadMissingEntryClassifier missingEntryClassifier,
      Function<TreePath, TreePath> redirectionFunction,
      LocalRemapService localRemapService,
      PreviousIndexIdLookupReader listIndexIdReader,
      IndexEntryReader previousIndexEntryReader,
      PayloadResult.Visitor payloadResultLoggerVisitor,
      HardLinkReferenceRegistry hardLinkReferenceRegistry,
      boolean localCopyEnable,
      UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator) {

    this.accountId = accountId;
    this.itemCounter = itemCounter;
    this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    // The decorator reads unselectedLinkIndexEntryEvaluator only at write time, so it can be
    // created here even though that field is assigned a few lines later.
    this.indexWriter = unselectedLinkEvaluatingIndexOutput(indexWriter);
    this.missingEntryClassifier = missingEntryClassifier;
    this.redirectionFunction = redirectionFunction;
    this.localRemapService = localRemapService;
    this.hardLinkReferenceRegistry = hardLinkReferenceRegistry;
    this.localCopyEnable = localCopyEnable;
    this.unselectedLinkIndexEntryEvaluator = unselectedLinkIndexEntryEvaluator;

    // Logs local-copy results through a visitor that updates the same statistics object as the
    // main result consumer.
    localCopyResultConsumer = new PayloadResultLogger(new LocalCopyPayloadResultLoggerVisitor(strRes, statistics, new PayloadErrorResultStatsProcessorFactory()));

      cacheEntryManager = new CacheEntryManager(cacheReader, cacheWriter);

    this.mountInput = mountInput;
    this.patcher = patcher;
    this.resultConsumer = new PayloadResultLogger(payloadResultLoggerVisitor);
    this.progress = new PatchProgress(statistics.getItemProgress());
    this.missingEntryFactory = missingEntryFactory;

    // Combines the id lookup reader and the previous entry reader so that a previous index entry
    // can be fetched by its id.
    this.previousIndexReaderUtil = new PreviousIndexReaderUtil(listIndexIdReader, previousIndexEntryReader);
  }

  @Override
  public void visit(final IndexItemCommonEntry indexItemEntry) {

    // Passes the entry's old id together with the counter value read before this visit writes
    // anything.
    localRemapService.remap(indexItemEntry.getState(), indexItemEntry.getId(), itemCounter.get());

    // An item counts as a symbolic link only when its extra map carries the UNIX_SYMLINK_INFO key.
    final boolean link = indexItemEntry.getExtra().containsKey("UNIX_SYMLINK_INFO");
    final ScanItem item =
        new ScanItem(
            FileId.UNKNOWN,
            // maybe get the FileId fetcher from the mount input
            indexItemEntry.getPath(),
            getPhysicalPath(indexItemEntry),
            indexItemEntry.getChangeTime(),
            indexItemEntry.getLastModified(),
            indexItemEntry.getLastAccessed(),
            indexItemEntry.getScannedSize(),
            link,
            indexItemEntry.getExtra()
        );

      // When the mount input stands for a missing mount point, every item is carried forward
      // unchanged, whatever its state.
      if (mountInput instanceof MissingMountPointsVolume.MissingMountInput) {
          processRestState(item, indexItemEntry);
      }
      else {
          switch (indexItemEntry.getState()) {
              case UNCHANGED:
              case ADDED_SCAN_ERROR:
              case UNCHANGED_SCAN_ERROR:
              case ADDED_PROCESS_ERROR:
                  processRestState(item, indexItemEntry);
                  break;
              case META:
              case UNCHANGED_META_ERROR:
                  processMeta(indexItemEntry, item);
                  break;
              case CHANGED:
              case CHANGED_META_ERROR:
                  // Changed content may be patched against the previous version; ALL_PRESENT marks
                  // nothing as missing.
                  processPayload(indexItemEntry, item, true, MissingEntry.ALL_PRESENT);
                  break;
              case ADDED:
              case ADDED_META_ERROR:

                  processAdded(indexItemEntry, item);
                  break;
              case SERVER_ERROR:
                  // A server error resends the full content, marked as missing from primary.
                  processMissingState(indexItemEntry, item, MissingEntry.FROM_PRIMARY);
                  break;
              case CHANGED_PROCESS_ERROR:
                  // The classifier decides whether this failed item must be resent. When it is
                  // missing from both, primary wins over local copy. When it is missing from
                  // neither, the item is carried forward.
                  PayloadMissingEntryClassifier.Result missingResult = missingEntryClassifier.classify(indexItemEntry, item);
                  if (missingResult.isMissingFromAny()) {
                      processMissingState(indexItemEntry, item, missingResult.isMissingFromPrimary() ? MissingEntry.FROM_PRIMARY : MissingEntry.FROM_LOCAL_COPY);
                  } else {
                      processRestState(item, indexItemEntry);
                  }
                  break;
              default:
                  // Any state not listed above is rejected for items.
                  throw new IllegalStateException("PreIndex Item has illegal state: " + indexItemEntry.getState().toString());
          }
    }
  }

  IndexOutput unselectedLinkEvaluatingIndexOutput(IndexOutput decoratedOutput) {

    // Anonymous decorator that only intercepts item and link writes; every other call goes
    // straight to the wrapped output.
    return new DecoratorAdapterIndexOutput(decoratedOutput) {

      @Override public void writeItem(IndexItemCommonEntry entry) throws IOException {

        // An evaluator failure is logged at debug level and swallowed, so the entry is still
        // written.
        try {
          if (stateRequiresEvaluation(entry)) {
            unselectedLinkIndexEntryEvaluator.evaluateIndexEntry(entry);
          }
        } catch (Exception e) {
          LOGGER.debug(e.getMessage());
        }

        super.writeItem(entry);
      }

      @Override public void writeLink(IndexLinkCommonEntry entry) throws IOException {
        try {
          if (stateRequiresEvaluation(entry)) {
            unselectedLinkIndexEntryEvaluator.evaluateIndexEntry(entry);
          }
        } catch (Exception e) {
          LOGGER.debug(e.getMessage());
        }

        super.writeLink(entry);
      }

      // States that reached a scanned or metadata result return true. The scan, process and server
      // error states used in visit, along with any other state, return false and skip evaluation.
      private boolean stateRequiresEvaluation(IndexCommonEntry entry) {
        switch (entry.getState()) {
          case UNCHANGED:
          case META:
          case UNCHANGED_META_ERROR:
          case CHANGED:
          case CHANGED_META_ERROR:
          case ADDED:
          case ADDED_META_ERROR:
            return true;
          default:
            return false;
        }
      }
    };
  }

  private void processAdded(final IndexItemCommonEntry indexItemEntry, final ScanItem item) {
    // Starts as NONE and is replaced only if the stub accepts the account; the error path writes
    // whatever value it holds at that point.
    final AtomicReference<Thumbprint> baseThumbprint = new AtomicReference<Thumbprint>(Thumbprint.NONE);
    // The item input is closed on every path, including when AddedEventProcessor throws.
    try (ItemInput itemInput = mountInput.openItem(item)) {

      final Optional<HardLink> hardLink = itemInput.readHardLink();

        final Optional<? extends Stub> stubInfoOptional = itemInput.getStub();
        if (stubInfoOptional.isPresent()) {
            final Stub stub = stubInfoOptional.get();
            stub.verifyAndCaptureBaseThumbprint(accountId,baseThumbprint);
        }

        // Only hard links already recorded in the registry are shortcut. An unregistered hard link
        // is processed like any other added item.
        if (hardLink.isPresent() && hardLinkReferenceRegistry.has(hardLink.get())) {
          handleHardlink(indexItemEntry, item, hardLink.get());
      }
      else {
          // AddedEventProcessor does the work for added content; links it meets are sent back to
          // processMeta with state ADDED and an ADDED_META_ERROR fallback.
          item.accept(
                  new AddedEventProcessor(
                          scanLink -> processMeta(scanLink,
                                  () -> createFailedLink(scanLink),
                                  IndexEntryState.ADDED),
                          indexWriter,
                          itemCounter,
                          patcher,
                          progress,
                          resultConsumer,
                          indexItemEntry,
                          itemInput));
      }
    } catch (IOException ex) {
      // Any IOException from opening, reading the hard link or stub, or processing is reported as
      // an ADDED_NEW error. A new item with a fresh id and state ADDED_PROCESS_ERROR is then
      // written, so the path stays in the index.
      resultConsumer.accept(
          PayloadResult.error(
              item.getPath(),
              PatchMode.ADDED_NEW,
              item.getSize(),
              new PatchProcessException(
                  ItemProcessorFormatter.formatProcessError(strRes, item, PatchMode.ADDED_NEW, ex), ex)));
        // Writing the error item can fail too; that failure is turned into a payload exception
        // instead of being swallowed.
        try {
            indexWriter.writeItem(new IndexItemCommonEntry(
                    itemCounter.getAndIncrement(),
                    item.getPath(),
                    indexItemEntry.getChangeTime(),
                    indexItemEntry.getLastModified(),
                    indexItemEntry.getLastAccessed(),
                    indexItemEntry.getScannedSize(),
                    indexItemEntry.getDataFormat(),
                    baseThumbprint.get(),
                    indexItemEntry.getExtra()
            ).state(IndexEntryState.ADDED_PROCESS_ERROR));
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }
  }

  /**
   * Copies the registered thumbprint onto the entry. With local copy enabled, the full content is
   * processed as missing from the local copy. Otherwise a reference item is written and the
   * possibly updated reference is stored back under the same hard link.
   */
  void handleHardlink(IndexItemCommonEntry indexItemEntry, ScanItem item,
      HardLink hardLink) {
    IndexItemCommonEntry hardlinkEntry = indexItemEntry.thumbprint(
        hardLinkReferenceRegistry.get(hardLink).getThumbprint());
    if(localCopyEnable){
      processMissingState(hardlinkEntry, item, MissingEntry.FROM_LOCAL_COPY);
    } else {
    hardLinkReferenceRegistry.add(hardLink,
        processHardlink(
            item,
            hardLinkReferenceRegistry.get(hardLink),
            IndexEntryState.ADDED));
    }
  }

  /**
   * Links have no content, so states are split only between carry forward, metadata reread and
   * added processing.
   */
  public void visit(final IndexLinkCommonEntry indexLinkEntry) {
      final ScanNodeLink link = new ScanNodeLink(
          indexLinkEntry.getPath(),
          getPhysicalPath(indexLinkEntry),
          indexLinkEntry.getChangeTime(),
          indexLinkEntry.getLastModified(),
          indexLinkEntry.getLastAccessed(),
          indexLinkEntry.getExtra());
        switch (indexLinkEntry.getState()) {
            case UNCHANGED:
            case ADDED_SCAN_ERROR:
            case UNCHANGED_SCAN_ERROR:
                processRestState(link, indexLinkEntry);
                break;
            case META:
            case UNCHANGED_META_ERROR:
                // Metadata reread for an unchanged link; if it fails, the link is written as
                // UNCHANGED_META_ERROR with the index's link type, times and extras.
                processMeta(link, () -> createFailedLink(indexLinkEntry, link), IndexEntryState.UNCHANGED);
                break;
            case ADDED:
            case ADDED_META_ERROR:
                // Passes null as the item input, unlike processAdded, which passes the opened
                // item.
                link.accept(
                        new AddedEventProcessor(
                                scanLink -> processMeta(scanLink,
                                        () -> createFailedLink(scanLink),
                                        IndexEntryState.ADDED),
                                indexWriter,
                                itemCounter,
                                patcher,
                                progress,
                                resultConsumer,
                                indexLinkEntry,
                                null));
                break;
            default:
                throw new IllegalStateException("PreIndex Link has illegal stateP: " + indexLinkEntry.getState().toString());
        }
  }

  /**
   * Nodes are only carried forward. Unlike items and links, an ADDED node also takes this path;
   * any other state throws.
   */
  public void visit(final IndexNodeCommonEntry indexNodeEntry) {

    final ScanNode node = new ScanNode(
        indexNodeEntry.getPath(),
        getPhysicalPath(indexNodeEntry),
        indexNodeEntry.getChangeTime(),
        indexNodeEntry.getLastModified(),
        indexNodeEntry.getLastAccessed(),
        indexNodeEntry.getExtra());

    switch (indexNodeEntry.getState()) {

      case UNCHANGED:
      case ADDED_SCAN_ERROR:
      case UNCHANGED_SCAN_ERROR:
      case ADDED:
        processRestState(node, indexNodeEntry);
        break;
      default:
        throw new IllegalStateException(
            "PreIndex Node has illegal state: " + indexNodeEntry.getState().toString());
    }
  }

  /**
   * Listing and node markers are copied straight to the writer, keeping the nesting of the output
   * in step with the input.
   */
  @Override
  public void visit(IndexNodeListingStartMarkerEntry entry) {
    try {
      indexWriter.writeNodeListingStart(entry);
    } catch (InterruptedIOException e) {
      throw new PayloadInterruptedException(e);
    } catch (IOException e) {
      throw new PayloadProduceException(e);
    }
  }

  @Override
  public void visit(IndexNodeListingEndMarkerEntry entry) {
    try {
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

  /**
   * Writes a new item for a further name of an already stored file and reports it as an ADDED_NEW
   * success. The item uses the registered thumbprint and the STANDARD data format, so no content
   * is sent.
   */
  HardLinkReference processHardlink(final ScanItem scanItem, final HardLinkReference hardLinkReference,
      final IndexEntryState state) {
    try {
      final int currentId = itemCounter.getAndIncrement();
      final Thumbprint thumbprint = hardLinkReference.getThumbprint();
      IndexItemCommonEntry item = new IndexItemCommonEntry(
          currentId,
          scanItem.getPath(),
          scanItem.getChangeTime(),
          scanItem.getLastModified(),
          scanItem.getLastAccessed(),
          scanItem.getSize(),
          "STANDARD",
          thumbprint,
          scanItem.getExtra()).state(state);
      indexWriter.writeItem(item);
      resultConsumer.accept(
          PayloadResult.success(
              scanItem.getPath(),
              PatchMode.ADDED_NEW,
              0,
              scanItem.getSize(),
              thumbprint.getSize(),
              thumbprint));

      // Once a cache entry exists for the file, later links only write a reference entry to its
      // position. The first one without a position copies the entry from the lookup id to the new
      // id and returns a reference carrying the new position. For example, the first link copies
      // and gets position P, and the next link writes a reference to P.
      final OptionalLong cachePosition = hardLinkReference.getCachePosition();
      if (cachePosition.isPresent()) {
          cacheEntryManager.writeRefrenceEntry(currentId, cachePosition.getAsLong());
        return hardLinkReference;
      }
      else {
        final OptionalLong position = cacheEntryManager.copy(thumbprint, hardLinkReference.getLookupId(), currentId);
        return new HardLinkReference(thumbprint, hardLinkReference.getLookupId(), position);
      }
    } catch (InterruptedIOException e) {
      throw new PayloadInterruptedException(e);
    } catch (IOException e) {
      throw new PayloadProduceException(e);
    }
  }

  /**
   * If the redirection function returns null, the logical path is used; either way the parts are
   * joined with File.separator, so a path with parts a and b becomes a\b on Windows.
   */
  String getPhysicalPath(IndexCommonEntry indexCommonEntry) {
    final TreePath path = indexCommonEntry.getPath();
    final TreePath physicalPath = redirectionFunction.apply(path);
    return physicalPath == null ? path.getFullPath(File.separator) : physicalPath.getFullPath(File.separator);
  }

  void processRestState(final ScanEntry scanEntry, final IndexEntry indexEntry) {
    // Default lookup maps the index entry's id to the entry of the same id in the previous index.
    Function<IndexItemCommonEntry, IndexItemCommonEntry> function =  indexItemCommonEntry -> previousIndexReaderUtil.getPreviousEntry(indexItemCommonEntry.getId());
    processRestState(scanEntry, indexEntry, function);
  }

  void processRestState(final ScanEntry scanEntry, final IndexEntry indexEntry, Function<IndexItemCommonEntry, IndexItemCommonEntry> function) {
    // The index entry dispatches itself to the matching visit method of this visitor, which gets
    // the scan entry and the previous-entry lookup.
    final IndexEntryVisitor indexEntryVisitor = new IndexEntryNoChangeVisitor(
        cacheEntryManager,
        itemCounter,
        indexWriter,
        scanEntry,
        function);
    indexEntry.accept(indexEntryVisitor);
  }

  void processMissingState(final IndexItemCommonEntry indexItemCommonEntry,
      final ScanItem scanItem, MissingEntry missingEntry) {
    processMissingState(indexItemCommonEntry, scanItem, missingEntry, resultConsumer);
  }

  /**
   * The resultConsumer parameter hides the field; callers may route results elsewhere. It is
   * passed as the main consumer to processPayload with allowPatch false, so no cache reader is
   * used and the full content goes through the patcher.
   */
  void processMissingState(final IndexItemCommonEntry indexItemCommonEntry,
      final ScanItem scanItem, MissingEntry missingEntry, Consumer<PayloadResult> resultConsumer) {
    final String path = indexItemCommonEntry.getPath().getFullPath(Joiner.on(File.separatorChar));
    if (missingEntry.isMissingFromPrimary()) {
      LOGGER.info(strRes.format("sending.the.full.content", path));
    } else {
      LOGGER.info(strRes.format("processing.the.full.content.for.lc", path));
    }
    processPayload(indexItemCommonEntry, scanItem, false, missingEntry, resultConsumer, localCopyResultConsumer);
  }

  /**
   * Fallback for an added link whose metadata could not be read: it keeps the scan's times and
   * extras and gets state ADDED_META_ERROR.
   */
  IndexLinkCommonEntry createFailedLink(final ScanNodeLink scanLink) {
    return new IndexLinkCommonEntry(
        scanLink.getPath(),
        scanLink.getChangeTime(),
        scanLink.getLastModified(),
        scanLink.getLastAccessed(),
        scanLink.getExtra()
    ).state(IndexEntryState.ADDED_META_ERROR);
  }

  /**
   * Fallback for an unchanged link: it keeps the index link's type, times and extras, takes only
   * the path from the scan, and gets state UNCHANGED_META_ERROR.
   */
  private IndexLinkCommonEntry createFailedLink(final IndexLinkCommonEntry indexLink, final ScanNodeLink scanLink) {
    return new IndexLinkCommonEntry(
        indexLink.getLinkType(),
        scanLink.getPath(),
        indexLink.getChangeTime(),
        indexLink.getLastModified(),
        indexLink.getLastAccessed(),
        indexLink.getExtra()
    ).state(IndexEntryState.UNCHANGED_META_ERROR);
  }

  /**
   * Link writes take no id from the item counter. The link is written whether metadata was read or
   * the fallback from linkFailed was used; only an interruption skips the write.
   */
  void processMeta(final ScanNodeLink scanLink, Supplier<IndexLinkCommonEntry> linkFailed,
      final IndexEntryState dataState) {
    IndexLinkCommonEntry newIndexLink;
    try (final LinkInput link = mountInput.openLink(scanLink)) {

      final MetaResult result = link.readMeta();
      // The metadata's extras are merged into the scan's extras before the state is chosen.
      final ExtraMap extraMap = scanLink.getExtra().putAll(result.getExtraMap());
      final IndexEntryState state = getMetaState(result, dataState);
      newIndexLink = new IndexLinkCommonEntry(
          scanLink.getPath(),
          scanLink.getChangeTime(),
          scanLink.getLastModified(),
          scanLink.getLastAccessed(),
          extraMap
      ).state(state);
      resultConsumer.accept(PayloadResult.metadataPatched(scanLink.getPath(), result.getFailureCount(), 0, 0));

    } catch (InterruptedIOException ex) {
      throw new PayloadInterruptedException(ex);

    } catch (IOException ex) {
      // A read failure is counted as one metadata error and the supplier provides the entry to
      // write.
      resultConsumer.accept(PayloadResult.metadataError(scanLink.getPath(), 1, ex));
      newIndexLink = linkFailed.get();
    }
    try {
      indexWriter.writeLink(newIndexLink);
    } catch (InterruptedIOException e) {
      throw new PayloadInterruptedException(e);
    } catch (IOException e) {
      throw new PayloadProduceException(e);
    }
  }

  /**
   * Without a detected failure the result is always META. With one, the data state picks the
   * matching meta error: for example, ADDED gives ADDED_META_ERROR, and any data state other than
   * the three listed throws.
   */
  private IndexEntryState getMetaState(MetaResult result, IndexEntryState dataState) {
    if (result.isFailureDetected()) {
      switch (dataState) {
        case UNCHANGED:
          return IndexEntryState.UNCHANGED_META_ERROR;
        case CHANGED:
          return IndexEntryState.CHANGED_META_ERROR;
        case ADDED:
          return IndexEntryState.ADDED_META_ERROR;
        default:
          throw new IllegalStateException(MessageFormat.format("data State unsupported: {0}", dataState));
      }
    }
    return IndexEntryState.META;
  }

  private void processMeta(final IndexItemCommonEntry indexItem, final ScanItem scanItem) {
    // The id is taken before the item is opened, so the error path below writes under the same id.
    final int currentId = itemCounter.getAndIncrement();
      ExtraMap extraMap = scanItem.getExtra();
      // Starts as the indexed thumbprint; a stub that accepts the account may replace it.
      final AtomicReference<Thumbprint> baseThumbprint = new AtomicReference<Thumbprint>(indexItem.getThumbprint());
    IndexItemCommonEntry newIndexItem;
    try (ItemMetaInput item = mountInput.openItem(scanItem)) {

      final Optional<? extends Stub> stubInfoOptional = item.getStub();
      if (stubInfoOptional.isPresent()) {
        final Stub stub = stubInfoOptional.get();
        stub.verifyAndCaptureBaseThumbprint(accountId, baseThumbprint);
      }

        final Optional<HardLink> hardLinkOptional = item.readHardLink();
        if (hardLinkOptional.isPresent()) {

            // Hard-link details are added to the extras written for this item.
            extraMap = hardLinkOptional.get().applyTo(extraMap);
        }

        /**
         * create the appropriate cache entry for the next scan
         */
        processMetaCacheEntry(indexItem, currentId, hardLinkOptional);


      final MetaResult result = item.readMeta();
      final IndexEntryState state =
          result.isFailureDetected()
              ? IndexEntryState.UNCHANGED_META_ERROR
              : IndexEntryState.META;

        Function<ExtraMap, ExtraMap> prepareForBackup;
        // With a stub, the merged extras pass through its prepareForBackup before being stored;
        // without one they are stored as they are.
        if(stubInfoOptional.isPresent()){
            final Stub stub = stubInfoOptional.get();
            prepareForBackup = stub::prepareForBackup;
        }
        else {
            prepareForBackup = Function.identity();
        }

        newIndexItem = new IndexItemCommonEntry(
              currentId,
              scanItem.getPath(),
              scanItem.getChangeTime(),
              scanItem.getLastModified(),
              scanItem.getLastAccessed(),
              scanItem.getSize(),
              indexItem.getDataFormat(),
              baseThumbprint.get(),
              prepareForBackup.apply(extraMap.putAll(result.getExtraMap()))
              ).state(state);
      resultConsumer.accept(
          PayloadResult.metadataPatched(scanItem.getPath(), result.getFailureCount(), scanItem.getSize(), 0));
    } catch (InterruptedIOException ex) {
      throw new PayloadInterruptedException(ex);

    } catch (IOException ex) {
      resultConsumer.accept(PayloadResult.metadataError(scanItem.getPath(), 1, ex));
      // On a read failure the item is rebuilt from the index's own times, size and extras with
      // state UNCHANGED_META_ERROR, keeping the new id and the current base thumbprint.
      newIndexItem = new IndexItemCommonEntry(
          currentId,
          scanItem.getPath(),
          indexItem.getChangeTime(),
          indexItem.getLastModified(),
          indexItem.getLastAccessed(),
          indexItem.getScannedSize(),
          indexItem.getDataFormat(),
          baseThumbprint.get(),
          indexItem.getExtra()).state(IndexEntryState.UNCHANGED_META_ERROR);
    }
    try {
      indexWriter.writeItem(newIndexItem);
    } catch (InterruptedIOException e) {
      throw new PayloadInterruptedException(e);
    } catch (IOException e) {
      throw new PayloadProduceException(e);
    }
  }

  /**
   * Three cases give the new id its cache entry. A registered hard link whose reference has a
   * position writes a reference entry to it. A registered hard link without one copies the
   * previous entry and records the resulting position in the registry. An unregistered or absent
   * hard link copies the previous entry and drops the position.
   */
  private void processMetaCacheEntry(IndexItemCommonEntry indexItem, int currentId,
      Optional<HardLink> hardLinkOptional) {
    try {
      if (hardLinkOptional.isPresent() && hardLinkReferenceRegistry.has(hardLinkOptional.get())) {
        final HardLinkReference hardLinkReference = hardLinkReferenceRegistry.get(hardLinkOptional.get());

        if (hardLinkReference.getCachePosition().isPresent()) {
          cacheEntryManager.writeRefrenceEntry(currentId, hardLinkReference.getCachePosition().getAsLong());
            return;
        }
        else {
          final OptionalLong position = copyPreviousCacheEntry(indexItem, currentId);
          /** now we can update the hardlink reference*/
          hardLinkReferenceRegistry.add(
              hardLinkOptional.get(),
              new HardLinkReference(hardLinkReference.getThumbprint(), hardLinkReference.getLookupId(), position));
          return;
        }
      }

        copyPreviousCacheEntry(indexItem, currentId);
    } catch (InterruptedIOException e) {
      throw new PayloadInterruptedException(e);
    } catch (IOException e) {
      throw new PayloadProduceException(e);
    }
  }

  /**
   * Copies the cache entry keyed by the previous entry's thumbprint and id to the new id and
   * returns the position the copy reports.
   */
  private OptionalLong copyPreviousCacheEntry(IndexItemCommonEntry indexItem, int currentId) throws IOException {
    final IndexItemCommonEntry previousEntry = previousIndexReaderUtil.getPreviousEntry(indexItem.getId());
    return cacheEntryManager.copy(previousEntry.getThumbprint(), previousEntry.getId(), currentId);
  }

  void processPayload(final IndexItemCommonEntry indexItem, final ScanItem scanItem,
      final boolean allowPatch, final MissingEntry missingEntry) {
    processPayload(indexItem, scanItem, allowPatch, missingEntry, resultConsumer, localCopyResultConsumer);
  }

  void processPayload(final IndexItemCommonEntry indexItem, final ScanItem scanItem,
      final boolean allowPatch, final MissingEntry missingEntry, final Consumer<PayloadResult> resultConsumer,
      final Consumer<PayloadResult> localCopyResultConsumer) {
    // Takes a new id and looks up the entry with the indexed id in the previous index; that
    // previous entry feeds both the cache reader and the patcher.
    final int currentId = itemCounter.getAndIncrement();
    final IndexItemCommonEntry previousEntry = previousIndexReaderUtil.getPreviousEntry(indexItem.getId());
    final CacheEntryReader cacheEntryReader = getCacheEntryReader(previousEntry, allowPatch, cacheEntryManager);
    // Progress is started with the scan size and path before patching and cleared after the patch
    // returns.
    progress.start(scanItem.getSize(), indexItem.getPath());

    final IndexEntryState state = indexItem.getState();
    // The patcher receives the writer and the new id.
    final PayloadResult result =
        patcher.patch(indexWriter, scanItem, currentId, progress, previousEntry, cacheEntryReader, missingEntry, indexItem);
    progress.clear();

      // Routing example: a CHANGED_PROCESS_ERROR item classified as missing from the local copy
      // goes to localCopyResultConsumer. A SERVER_ERROR item, which is missing from primary, or a
      // CHANGED item goes to resultConsumer.
      if (!missingEntry.isMissingFromPrimary() &&
          (state == IndexEntryState.UNCHANGED || state == IndexEntryState.CHANGED_PROCESS_ERROR)) {
      localCopyResultConsumer.accept(result);
    } else {
      resultConsumer.accept(result);
    }
  }

  /**
   * Returns null when patching is not allowed. Otherwise it looks up a cache entry by the
   * thumbprint and id of the given entry, which processPayload passes as the previous index entry.
   */
  protected CacheEntryReader getCacheEntryReader(final IndexItemCommonEntry indexItem,
                                                 final boolean allowPatch,
                                                 final CacheEntryManager cacheEntryManager)
  {
    return !allowPatch ? null : cacheEntryManager.find(indexItem.getThumbprint(), indexItem.getId());
  }

  /**
   * Builds a MissingEntry from the channel ids of the classifier result's missing change event.
   */
  MissingEntry getMissingEntry(PayloadMissingEntryClassifier.Result missingResult) {
    return missingEntryFactory.create(missingResult.getMissingChangeEvent().getChannelIds());
  }

}

/*
 * Backs up one mount point by reading the entries of an index taken from the output control and
 * passing each one to a visitor that writes the new index, payload and cache, with a patcher
 * applying item changes. The patcher can use a CBT and VSS snapshot pair when one can be built.
 * execute opens its resources nested in a fixed order, and try-with-resources closes the inner
 * ones first, so each end-of-entries marker lands before the writer that owns it closes: cache
 * first, then payload, then index with its footer. After all outputs are closed, the empty flag
 * decides whether the output is deleted or the index is handed to the index manager. Once the
 * resources are open, duration and telemetry are recorded even when the backup fails.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.backup.patching.HardLinkRegistry;
import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.backup.patching.ItemProcessor;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.BackupPerformanceService;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.DecoratorAdapterIndexOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.indexio.IndexFooter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Primary mount points
 *
 * <ul>
 * <li>Iterate through the existing index</li>
 * <li>Patch VSS/CBT new/changes</li>
 * <li>Create new index</li>
 * <li>Create new cache</li>
 * <li>Create new/patch payload</li>
 * </ul>
 */
public class MountPointInclusionRootBackupCalculation implements MountPointCalculation<BackupProgress, BackupResult> {
  private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRootBackupCalculation.class);
  private final TelemetryOperations telemetry;
  private final UUID accountId;
  private final BackupAccumulator accumulator;
  private final MountInput mountInput;
  private final MountPointBackupOutputControl mountOutput;
  private final PreviousBackupMount previousBackupMount;
  private final SecurityServiceProvider securityServiceProvider;
  private final CancellationToken cancellationToken;
  private final StringResource strRes;
  private final IndexCustomizer indexCustomizer;
  private final VssComponentCheck vssComponentCheck;
  private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
  private final SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory;
  private final IndexEntryVisitorFactory indexEntryVisitorFactory;
  private final MountPointPayloadWriterFactory mountPointPayloadWriterFactory;
  private final IndexManagerService indexManagerService;
  private final CacheReaderFactory cacheReaderFactory;
  /**
   * Builds the previous-index-id lookup reader, keyed by the accumulator's mount id.
   */
  private final PreviousIndexIdLookupReaderFactory listIndexIdReaderFactory;
  /**
   * String resource keys for the info lines logged at the start and after success; they are
   * resolved through strRes.
   */
  private final String startingLogDescriptionKey;
  private final String completedLogDescriptionKey;
  /**
   * Passed to the index writer only; the patcher creates its own SHA-256 and MD5 digests.
   */
  private final MessageDigest messageDigest;
  private final MountPointDescriptor mountPointDescriptor;
  private final CbtSupplierService.ForVolume cbtSupplierService;
  private final BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier;
  private final ExtraDataKeyFilter extraDataKeyFilter;
  /**
   * When true, an output whose index ends with no entries is deleted instead of being passed to
   * the index manager.
   */
  private final boolean deleteEmptyIndex;

  /**
   * Only stores the collaborators; nothing is opened or connected until execute.
   */
  public MountPointInclusionRootBackupCalculation(
    TelemetryOperations telemetry,
    UUID accountId,
    SecurityServiceProvider securityServiceProvider,
    VssComponentCheck vssComponentCheck,
    BackupAccumulator accumulator,
    MountInput mountInput,
    MountPointBackupOutputControl mountOutput,
    PreviousBackupMount previousBackupMount,
    CancellationToken cancellationToken,
    StringResource strRes,
    IndexCustomizer indexCustomizer,
    NetworkConnectionManagerFactory networkConnectionManagerFactory,
    SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory,
    IndexEntryVisitorFactory indexEntryVisitorFactory,
    MountPointPayloadWriterFactory mountPointPayloadWriterFactory,
    IndexManagerService indexManagerService,
    CacheReaderFactory cacheReaderFactory,
    PreviousIndexIdLookupReaderFactory listIndexIdReaderFactory,
    String startingLogDescriptionKey,
    String completedLogDescriptionKey,
    MessageDigest messageDigest,
    MountPointDescriptor mountPointDescriptor,
    CbtSupplierService.ForVolume cbtSupplierService,
    BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier,
    ExtraDataKeyFilter extraDataKeyFilter, boolean deleteEmptyIndex) {
    this.telemetry = telemetry;
    this.accountId = accountId;
    this.previousBackupMount = previousBackupMount;
    this.securityServiceProvider = securityServiceProvider;
    this.cancellationToken = cancellationToken;
    this.strRes = strRes;
    this.accumulator = accumulator;
    this.mountInput = mountInput;
    this.mountOutput = mountOutput;
    this.indexCustomizer = indexCustomizer;
    this.vssComponentCheck = vssComponentCheck;
    this.networkConnectionManagerFactory = networkConnectionManagerFactory;
    this.smokeSignalsAccumulatorFactory = smokeSignalsAccumulatorFactory;
    this.indexEntryVisitorFactory = indexEntryVisitorFactory;
    this.mountPointPayloadWriterFactory = mountPointPayloadWriterFactory;
    this.indexManagerService = indexManagerService;
    this.cacheReaderFactory = cacheReaderFactory;
    this.listIndexIdReaderFactory = listIndexIdReaderFactory;
    this.startingLogDescriptionKey = startingLogDescriptionKey;
    this.completedLogDescriptionKey = completedLogDescriptionKey;
    this.messageDigest = messageDigest;
    this.mountPointDescriptor = mountPointDescriptor;
    this.cbtSupplierService = cbtSupplierService;
    this.currentBackupVssSnapshotIdSupplier = currentBackupVssSnapshotIdSupplier;
    this.extraDataKeyFilter = extraDataKeyFilter;
    this.deleteEmptyIndex = deleteEmptyIndex;
  }

  @Override
  public String getName() {
    // The same name is used as the telemetry event name in trackMetrics.
    return String.format("%s backup", mountPointDescriptor.getPath().getDisplayName());
  }

  @Override
  public BackupAccumulator getAccumulator() {
    return accumulator;
  }

  @Override
  public void execute() {
    // A cancellation seen here returns before any logging, timing or telemetry, so no metrics are
    // recorded for that run.
    if (cancellationToken.isCancelled()) {
      return;
    }
    String mountPointDisplayPath = mountPointDescriptor.getPath().getDisplayPath(File.separator);
    final Stopwatch stopwatch = Stopwatch.createStarted();
    // The network connection manager outlives every stream opened below, so input and output stay
    // connected until all writers have closed.
    try (
      NamedThreadScope ignored = new NamedThreadScope("Backup Mount Point " + mountPointDisplayPath);
      NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactory.create();
    ) {

      LOGGER.info(strRes.getString(startingLogDescriptionKey));

      // connect input and output through the network connection manager
      mountInput.connectPath(networkConnectionManager);
      mountOutput.connectPath(networkConnectionManager);

      try {
        final boolean empty;
        // Open the output to payload and index
        try (MountPointBackupOutputControl outputControl = this.mountOutput) {
          final UUID mountId = outputControl.getMountId();
          LOGGER.debug("Opening mount point input reader for {} ({})", mountPointDisplayPath, mountId);
          try (
            DecryptionService indexDecryption = securityServiceProvider.create();
            BackupMountReader previousBackupMountReader = previousBackupMount.openMountReader(indexDecryption)
          ) {
            LOGGER.debug("Opening mount point index writer for {} ({})", mountPointDisplayPath, mountId);
            // The returned writer is wrapped so that every item written also adds its thumbprint
            // size to the processed statistics.
            try (IndexOutput outputIndex = openIndexWriter(outputControl, previousBackupMountReader)) {
              // One counter, starting at -1, is shared by the payload writer and the item
              // processor created in createPatcher, so both see the same value.
              AtomicInteger stopItemId = new AtomicInteger(-1);
              LOGGER.debug("Opening mount point payload writer for {} ({})", mountPointDisplayPath, mountId);

              // The payload writer owns this accumulator; sendSignals services it between entries.
              SmokeSignalsAccumulator smokeSignalsAccumulator = smokeSignalsAccumulatorFactory.create(accumulator);
              try (
                MountPointPayloadWriter payloadWriter = mountPointPayloadWriterFactory.openPayloadWriter(
                  mountPointDisplayPath,
                  outputControl,
                  previousBackupMountReader,
                  stopItemId,
                  smokeSignalsAccumulator
                )
              ) {
                LOGGER.debug("Opening mount point cache writer for {} ({})", mountPointDisplayPath, mountId);

                try (
                  CacheWriter cacheWriter = outputControl.openCacheWriter();
                  CacheReader cacheReader = cacheReaderFactory.create(previousBackupMountReader);
                  PreviousIndexIdLookupReader listIndexIdReader = listIndexIdReaderFactory.create(
                    accumulator.getMountId()
                  );
                  BackupPerformance performanceService = new BackupPerformanceService(accumulator)
                ) {
                  // The current backup may have no VSS snapshot for this mount, so the id supplier
                  // below can yield empty.
                  Optional<VssSnapshot> optionalSnapshot = currentBackupVssSnapshotIdSupplier.get(
                    mountPointDescriptor
                  );
                  // The pair is built from the previous index reader and a lazy supplier of the
                  // current snapshot id. An empty pair is still passed on to the CBT supplier
                  // service.
                  Optional<CbtVssSnapshotPair> cbtVssSnapshotPair = CbtVssSnapshotPair.create(
                    previousBackupMountReader.getIndexReader(),
                    () -> optionalSnapshot.map(VssSnapshot::getId)
                  );
                  Patcher patcher = createPatcher(
                    payloadWriter,
                    cacheWriter,
                    stopItemId,
                    performanceService,
                    cbtSupplierService.create(cbtVssSnapshotPair)
                  );
                  // The visitor ties the new outputs, the previous backup, the patcher and the
                  // lookup readers together; it produces the payload, index and cache as each
                  // entry is visited.
                  IndexEntryVisitor indexEntryVisitor = indexEntryVisitorFactory.createIndexPayloadProducer(
                    payloadWriter,
                    previousBackupMountReader,
                    outputIndex,
                    cacheWriter,
                    patcher,
                    previousBackupMount.getMissingEntryFactory(),
                    cacheReader,
                    listIndexIdReader
                  );

                  LOGGER.debug("Starting change event processing for {} ({})", mountPointDisplayPath, mountId);

                  // the entries of the pre-index are visited in order, so the payload,
                  // index and cache are produced sequentially
                  processEntries(payloadWriter, indexEntryVisitor);
                  LOGGER.debug("Write cache end of entries for {} ({})", mountPointDisplayPath, mountId);
                  // Written inside the block so the end marker precedes the close of the cache
                  // writer.
                  cacheWriter.writeEndOfEntries();
                }
                LOGGER.debug("Write payload end of entries for {} ({})", mountPointDisplayPath, mountId);
                // Runs after the cache resources and the performance service have closed, but
                // before the payload writer closes.
                payloadWriter.writeEndOfEntries();
              }

              LOGGER.debug("Write index end of entries for {} ({})", mountPointDisplayPath, mountId);
              // The footer comes after the end-of-entries marker and carries no extra data.
              // isEmpty is read while the writer is still open.
              outputIndex.writeEndOfEntries();
              outputIndex.writeFooter(new IndexFooter(ExtraMap.empty()));
              empty = outputIndex.isEmpty();
            }
          }
        }
        // Example: if empty is true and deleteEmptyIndex is false, the mount is flagged as removed
        // but the index is still handed to the index manager.
        handleIndexOutput(this.mountOutput, mountPointDisplayPath, empty);
        LOGGER.info(strRes.getString(completedLogDescriptionKey));
      } catch (InterruptedIOException ex) {
        throw new PayloadInterruptedException(
          MessageFormat.format(
            strRes.getString("cancelled.backup.of.0"),
            mountPointDisplayPath
          ),
          ex
        );
      } catch (
        IOException | StoragePlatformException | RuntimeIndexReadException | NoSuchAlgorithmException
          | NoSuchPaddingException | KeyStoreException | KeyManagementException e
      ) {
        // The user message shows only the root cause's text; the full chain is kept as the cause.
        throw new PayloadProduceException(
          strRes.format("error.during.backup.of.0.reason.1", mountPointDisplayPath, Throwables.getRootCause(e).getMessage()),
          e
        );
      } finally {
        // Runs on success and on failure; trackMetrics then closes the telemetry instance it is
        // given.
        accumulator.addMetric("total duration (ms)", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        trackMetrics(telemetry);
      }
    }
  }

  /**
   * An empty index always marks the mount as removed. Deleting the output additionally requires
   * deleteEmptyIndex; in every other case the index manager handles the index.
   */
  private void handleIndexOutput(MountPointBackupOutputControl outputControl, String mountPointDisplayPath, boolean empty) throws IOException, StoragePlatformException {
    if (empty) {
      accumulator.setMountRemoved(true);
    }

    if (empty && deleteEmptyIndex) {
      outputControl.deleteEmptyOutput();
    } else {
      indexManagerService.handleIndex(mountPointDisplayPath);
    }
  }

  private void trackMetrics(TelemetryOperations telemetry) {
    // Every metric value is converted to double. Keys come from a map, so toMap meets no
    // duplicates.
    telemetry.trackEvent(
      getName(),
      Collections.emptyMap(),
      accumulator.toResult()
        .getMetrics()
        .entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey, value -> value.getValue().doubleValue()))
    );
    telemetry.close();
  }

  /**
   * Converts the checked exceptions of servicing smoke signals into the same runtime types that
   * execute throws, with interruption checked first.
   */
  private void sendSignals(MountPointPayloadWriter payloadWriter) {
    try {
      payloadWriter.serviceSmokeSignals();
    } catch (InterruptedIOException ex) {
      throw new PayloadInterruptedException(ex);
    } catch (IOException ex) {
      throw new PayloadProduceException(ex);
    }
  }

  private IndexOutput openIndexWriter(
    MountPointBackupOutputControl outputControl,
    BackupMountReader backupMountReader
  ) throws IOException {
    final TreePath indexPath = createIndexPath();
    // The header customizer gets the previous index header only when the previous backup has an
    // index reader; otherwise it gets an empty Optional.
    final IndexOutput writer = outputControl.openIndexWriter(
      indexPath,
      indexCustomizer.createIndexHeaderCustomizer(
        this.mountPointDescriptor.getPath(),
        backupMountReader.getIndexReader() == null ? Optional.empty() : Optional.of(backupMountReader.getIndexReader().header())
      ),
      messageDigest
    );
    return new DecoratorAdapterIndexOutput(writer) {
      @Override
      public void writeItem(IndexItemCommonEntry item) throws IOException {
        // The size is counted only after the delegate has written the item, so a failed write is
        // never counted.
        super.writeItem(item);
        accumulator.getProcessed().addIndexItemSize(item.getThumbprint().getSize());
      }
    };
  }

  private TreePath createIndexPath() {
    TreePath indexPath;
    // A root node maps to an empty path of the same kind, and any other mount keeps its own path
    // as the index path.
    if (IndexConventions.isRootNode(mountPointDescriptor.getPath())) {
      indexPath = mountPointDescriptor.getPath().empty();
    } else {
      indexPath = mountPointDescriptor.getPath();
    }
    return indexPath;
  }

  private Patcher createPatcher(
    MountPointPayloadWriter payloadWriter,
    CacheWriter cacheWriter,
    AtomicInteger stopItemId,
    BackupPerformance performanceService,
    ItemChunkChangedSet.Supplier.Factory itemChangedSetSupplierFactory
  ) throws NoSuchAlgorithmException, IOException {
    // prepare patching services
    final MessageDigest dataDigest = MessageDigest.getInstance("SHA-256");
    final MessageDigest cacheDigest = MessageDigest.getInstance("MD5");

    // A fresh registry per backup, so hard-link tracking starts empty for every mount.
    final HardLinkRegistry hardLinkRegistry = new HardLinkRegistry();
    final ItemProcessor itemPatcher = ItemProcessor.withChangeTracking(
      accountId,
      payloadWriter,
      vssComponentCheck,
      dataDigest,
      cacheDigest,
      stopItemId,
      performanceService,
      cancellationToken,
      strRes,
      itemChangedSetSupplierFactory
    );
    final Patcher patcher = new Patcher(
      itemPatcher,
      cacheWriter,
      mountInput,
      strRes,
      cancellationToken,
      hardLinkRegistry,
      extraDataKeyFilter
    );
    return patcher;
  }

  private void processEntries(MountPointPayloadWriter payloadWriter, IndexEntryVisitor payloadProducer) throws IOException {
    // Reads the index that the output control holds, not the index being written. A null entry
    // ends the loop, and the reader closes before the final signal.
    try (final IndexSequentialReader indexReader = mountOutput.getIndexReader()) {
      IndexEntry indexEntry;
      while ((indexEntry = indexReader.readEntry()) != null) {
        // Signals are serviced before each entry and once more after the loop, so even an empty
        // index services them once.
        sendSignals(payloadWriter);

        if (indexEntry instanceof IndexItemCommonEntry) {
          IndexItemCommonEntry indexItem = (IndexItemCommonEntry) indexEntry;
          LOGGER.debug("processing item '{}' in state '{}'", indexItem.getPath(), indexItem.getState());
        }

        indexEntry.accept(payloadProducer);
        // Checked after each visit, so a cancellation stops processing before the next entry and
        // never part-way through one.
        checkCancellation();
      }
    }
    sendSignals(payloadWriter);
  }

  /**
   * Turns the checked BackupCancelledException into a runtime PayloadInterruptedException so the
   * entry loop needs no extra throws clause.
   */
  private void checkCancellation() {
    try {
      checkCancellationToken();
    } catch (BackupCancelledException ex) {
      throw new PayloadInterruptedException(ex);
    }
  }

  private void checkCancellationToken() throws BackupCancelledException {
    if (cancellationToken.isCancelled()) {
      throw new BackupCancelledException(strRes, cancellationToken);
    }
  }

  /**
   * Called once per execute; the created manager is closed when execute finishes.
   */
  public interface NetworkConnectionManagerFactory {
    NetworkConnectionManager create();
  }
}

/*
 * Estimates a backup of one mount point by pairing the previous index with a fresh scan. The
 * previous mount's index is read back and the mount point is scanned through the selection filter.
 * A ChangeEventProducer turns the two into change events. Each event goes, through an offline
 * interceptor when offline inclusion roots exist, to an estimation visitor that also writes a
 * pre-index and a lookup of previous index ids. Resources are opened in nested try blocks and
 * close in reverse order. The end-of-entries mark and footer are written only after every event
 * has been processed.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.BackupOfflineChangeEventFactory;
import com.jalvelio.backup.BackupOfflineChangeEventInterceptor;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.ChangeEventEstimationIndexVisitor;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.indexio.IndexFooter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupWriter;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perform simple selection estimation for a single mount point.
 */
public class MountPointInclusionRootBackupEstimation implements MountPointCalculation<BackupProgress, BackupResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRootBackupEstimation.class);

    private final TreePath mountPoint;
    private final SecurityServiceProvider securityServiceProvider;
    private final PreviousBackupMount previousBackupMount;
    private final IndexCustomizer indexCustomizer;
    private final SelectionSpec selectionSpec;
    private final DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final MountPointScanner mountPointScanner;
    private final BackupAccumulator accumulator;
    private final MountPointBackupOutputControl mountOutput;
    private final BackupExtraMode backupExtraMode;
    private final MountInput mountInput;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory;
    private final PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory;
    /**
     * Handed to the pre-index writer when it is opened.
     */
    private final MessageDigest messageDigest;
    private final ChangeEventVisitor accumulatorChangeEventVisitor;
    private final HardLinkSupport hardlinkSupport;
    private final BackupEntryScanSettings backupEntryScanSettings;

    public MountPointInclusionRootBackupEstimation(
            TreePath mountPoint,
            SecurityServiceProvider securityServiceProvider,
            PreviousBackupMount previousBackupMount,
            IndexCustomizer indexCustomizer,
            SelectionSpec selectionSpec,
            DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
            CancellationToken cancellationToken,
            StringResource strRes,
            MountPointScanner mountPointScanner,
            BackupAccumulator backupAccumulator,
            MountPointBackupOutputControl mountOutput,
            BackupExtraMode backupExtraMode,
            MountInput mountInput,
            NetworkConnectionManagerFactory networkConnectionManagerFactory,
            PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory,
            PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory,
            MessageDigest messageDigest,
            ChangeEventVisitor accumulatorChangeEventVisitor,
            HardLinkSupport hardlinkSupport,
            BackupEntryScanSettings backupEntryScanSettings) {

        this.mountPoint = mountPoint;
        this.securityServiceProvider = securityServiceProvider;
        this.previousBackupMount = previousBackupMount;
        this.indexCustomizer = indexCustomizer;
        this.accumulator = backupAccumulator;
        this.selectionSpec = selectionSpec;
        this.disabledUnchangedOptimizationCheck = disabledUnchangedOptimizationCheck;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.mountPointScanner = mountPointScanner;
        this.mountOutput = mountOutput;
        this.backupExtraMode = backupExtraMode;
        this.mountInput = mountInput;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.payloadChannelMissingEntryClassifierFactory = payloadChannelMissingEntryClassifierFactory;
        this.listIndexIdWriterFactory = listIndexIdWriterFactory;
        this.messageDigest = messageDigest;
        this.accumulatorChangeEventVisitor = accumulatorChangeEventVisitor;
        this.hardlinkSupport = hardlinkSupport;
        this.backupEntryScanSettings = backupEntryScanSettings;
    }

    @Override
    public String getName() {
        // For example, a mount point displayed as "Data" gives "Data backup estimation".
        return String.format("%s backup estimation", mountPoint.getDisplayName());
    }

    @Override
    public StatisticsAccumulator<BackupProgress, BackupResult> getAccumulator() {
        // Returns the same accumulator that the estimation fills, so callers read progress and
        // results from it.
        return accumulator;
    }

    @Override
    public void execute() {
        // An already cancelled token skips the whole mount point, without opening any resource or
        // writing an index.
        if (cancellationToken.isCancelled()) {
            return;
        }

        String displayPath = mountPoint.getDisplayPath(File.separator);

        LOGGER.info(strRes.format("ui.backup.gathering.files", new Object[]{displayPath}));

        // These close in reverse order: the network manager first, then the security service, with
        // the thread scope last.
        try (NamedThreadScope ignored = new NamedThreadScope("Backup Mount Point " + displayPath);
             SecurityService securityService = securityServiceProvider.create();
             NetworkConnectionManager networkConnectionManagerService = networkConnectionManagerFactory.create()) {
            // Both paths are connected before the inner resources are opened from them.
            mountInput.connectPath(networkConnectionManagerService);
            mountOutput.connectPath(networkConnectionManagerService);
            // The index writer, previous-mount reader and lookup writer close before the outer
            // resources, even when processing throws. Failures while closing them are caught by
            // the catch below.
            try (IndexOutput indexWriter = openIndexWriter(displayPath);
                 BackupMountReader mountReader = openMountReader(securityService, displayPath);
                 PreviousIndexIdLookupWriter listIndexIdWriter = listIndexIdWriterFactory.create(accumulator.getMountId())) {
                PreviousIndexReader previousIndexReader = new PreviousIndexReader(mountReader, indexCustomizer);
                IndexEntryIterator indexEntries = previousIndexReader.getIndexEntries();
                BackupEntryScanner scanner = new BackupEntryScanner(selectionSpec.getSelectionModel(), mountPoint, cancellationToken, strRes, backupEntryScanSettings);
                // A cancelled token throws an unchecked EstimationInterruptedException from inside
                // the scan. It is not caught below, so it leaves execute after all resources have
                // closed.
                Iterator<ScanEntry> scanEntries = scanner.getScanEntries(mountPointScanner);
                PayloadMissingEntryClassifier missingEntryClassifier =
                        payloadChannelMissingEntryClassifierFactory.create();
                ChangeEventEstimationIndexVisitor statisticsEventVisitor = new ChangeEventEstimationIndexVisitor(
                        strRes,
                        indexWriter,
                        listIndexIdWriter,
                        accumulatorChangeEventVisitor,
                        mountInput,
                        accumulator.getHardLinkRegistry(),
                        hardlinkSupport);
                process(indexEntries, scanEntries, missingEntryClassifier,
                        statisticsEventVisitor,
                        previousBackupMount.getDeletionItemChecker());
                // Reached only when process returns normally; on any exception the writer closes
                // without an end mark or footer.
                indexWriter.writeEndOfEntries();
                indexWriter.writeFooter(new IndexFooter(ExtraMap.empty()));
            } catch (IOException | StoragePlatformException ex) {
                // Reports the innermost cause's message, so a wrapped disk error shows its own
                // reason rather than the wrapper's.
                String message = strRes.format("error.during.backup.of.0.reason.1", new Object[]{displayPath, Throwables.getRootCause(ex).getMessage()});
                throw new RuntimeException(message, ex);
            }
        }
    }

    private BackupMountReader openMountReader(SecurityService securityService, String mountPointDisplayPath) throws IOException {
        LOGGER.debug("Opening mount point input reader for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
        // The display path and mount id are only logged; the reader itself comes from the previous
        // backup mount and the security service.
        return previousBackupMount.openMountReader(securityService);
    }

    /**
     * When the offline inclusion model has roots, the interceptor receives each event ahead of the
     * given visitor. Otherwise the visitor is used as is.
     */
    private ChangeEventVisitor createOfflineMapper(ChangeEventVisitor visitor) {
        BackupOfflineChangeEventFactory offlineChangeEventFactory = new BackupOfflineChangeEventFactory(strRes);
        InclusionModel offlineModel = selectionSpec.getOfflineInclusionModel();
        if (offlineModel.hasInclusionRoots()) {
            return new BackupOfflineChangeEventInterceptor(offlineModel, offlineChangeEventFactory, visitor);
        }
        return visitor;
    }

    private void process(
            IndexEntryIterator indexEntries, Iterator<ScanEntry> scanEntries,
            PayloadMissingEntryClassifier missingEntryClassifier,
            ChangeEventEstimationIndexVisitor eventVisitor, DeletionItemChecker deletionItemChecker) {

        // The rescan callback lets the producer call back into the same scanner that produced the
        // scan entries.
        ChangeEventProducer changeEvents = new ChangeEventProducer(indexEntries, scanEntries,
                mountPointScanner::rescan,
                disabledUnchangedOptimizationCheck,
                backupExtraMode, missingEntryClassifier, deletionItemChecker);

        ChangeEventVisitor visitor = createOfflineMapper(eventVisitor);

        for (ChangeEvent event : changeEvents) {
            // Checked once per event, in addition to the per-entry check inside the scan.
            cancellationToken.check();
            event.accept(visitor);
        }
    }

    private IndexOutput openIndexWriter(String mountPointDisplayPath) throws IOException {
        LOGGER.debug("Opening mount point index writer for {} ({})", mountPointDisplayPath, mountOutput.getMountId());

        TreePath indexPath = createIndexPath();
        // Opens a pre-index writer for the chosen path, not the final index.
        return mountOutput.openPreIndexWriter(indexPath, messageDigest);
    }

    /**
     * Figure out a path for writing the main index file for the mount point.
     * The root node gets an empty path; any other mount point keeps its own path.
     *
     * @return path of file to write the new index to
     */
    private TreePath createIndexPath() {
        TreePath indexPath;
        if (IndexConventions.isRootNode(mountPoint)) {
            indexPath = mountPoint.empty();
        } else {
            indexPath = mountPoint;
        }
        return indexPath;
    }

    /**
     * A new manager is created for each execute call and closed by its try-with-resources block.
     */
    public interface NetworkConnectionManagerFactory {
        NetworkConnectionManager create();
    }
}

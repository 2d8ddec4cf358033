/*
 * Decides for each volume mount point whether changed block tracking is used, and builds the
 * factories that tell the backup which chunks of each file changed. forVolume checks the settings,
 * backup support and the kind of path. If any check fails, it returns a ForVolume that only ever
 * yields the disabled supplier factory; otherwise it returns a ForCbtEnabledVolume. That object
 * then checks the snapshot pair and returns a factory that, given a chunk size, creates a Tracker
 * and wraps it in a per-item Supplier. Problems are logged and lead to disabled tracking or to
 * every chunk being treated as changed; they are not thrown.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.File;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CbtSupplierService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CbtSupplierService.class);

    private final StringResource stringResource;
    private final Settings settings;
    private final Tracker.Factory trackerFactory;
    /**
     * Created once in the constructor with an empty issue handler, and used only to check that the
     * previous snapshot still exists.
     */
    private final SnapshotServicesFacade snapshotServices;

    public static interface Settings {

        /**
         * cbtEnabled returns false, so forVolume returns before it can reach the two methods here
         * that throw.
         */
        static Settings DISABLED = new Settings() {
            @Override
            public boolean cbtEnabled() {
                return false;
            }

            @Override
            public long minimumSizeThresholdInBytes() {
                throw new UnsupportedOperationException();
            }

            @Override
            public BackupSupport getBackupSupport() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Set<TreePath> getExcludedItems() {
                return Collections.emptySet();
            }

            @Override
            public Set<TreePath> getItemsToErrorOn() {
                return Collections.emptySet();
            }
        };

        boolean cbtEnabled();

        /**
         * Items smaller than this are not change-tracked; changeTrackingEnabled reads it again on
         * every call.
         */
        long minimumSizeThresholdInBytes();

        BackupSupport getBackupSupport();

        /**
         * Matched by exact path equality against the item path in changeTrackingEnabled.
         */
        Set<TreePath> getExcludedItems();

        /**
         * An item whose path is in this set fails the state check in getChangedSet, so every one
         * of its chunks is reported as changed.
         */
        Set<TreePath> getItemsToErrorOn();
    }

    /**
     * Wrapper for anything related to changed block tracking
     *
     */
    public static interface Tracker {

        public interface Factory {
            /**
             * If this is wired in, the exception is caught inside the chunk-size factory, which
             * then returns DISABLED_SUPPLIER.
             */
            Factory NA = (volume, previousSnapshot, currentSnapshot, blockSize) -> {
                throw new UnsupportedOperationException();
            };

            public Tracker create(VolumeMountPoint volume, UUID previousSnapshot, UUID currentSnapshot,
                    int blockSize) throws Exception;
        }

        public interface VolumeMountPoint {
            public String getVolumeName();

            public TreePath getPath();
        }

        /**
         * Receives a path relative to the mount point and returns one bit per chunk; the caller
         * sets further bits in the returned set.
         */
        public BitSet getFileChanges(Path fsPath, long fileSize) throws Exception;

    }

    public interface ForVolume {
        ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> snapshotPair);
    }

    /**
     * Wires in disabled settings, so forVolume always returns the disabled path and the NA
     * factories are never called.
     */
    public CbtSupplierService() {
        this(StringResource.UNUSED, Settings.DISABLED, Tracker.Factory.NA, SnapshotServicesFacade.Factory.NA);
    }

    public CbtSupplierService(StringResource stringResource, Settings settings, Tracker.Factory trackerFactory,
            SnapshotServicesFacade.Factory snapshotServiceFacade) {
        this.stringResource = stringResource;
        this.settings = settings;
        this.trackerFactory = trackerFactory;
        this.snapshotServices = snapshotServiceFacade.createSnapshotServices(IssueHandler.empty());
    }

    /**
     * The chunk size passed in is ignored.
     */
    private static ItemChunkChangedSet.Supplier.Factory disabledSupplierFactory() {
        return (size) -> ItemChunkChangedSet.DISABLED_SUPPLIER;
    }

    private class ForCbtEnabledVolume implements ForVolume {
        final Tracker.VolumeMountPoint volume;

        ForCbtEnabledVolume(Tracker.VolumeMountPoint volume) {
            this.volume = volume;
        }

        @Override
        public ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> snapshotPair) {
            // Three checks, in order: a pair exists, it has a previous snapshot id, and that
            // snapshot still exists; the first to fail logs and disables tracking.
            if (snapshotPair.isEmpty()) {
                LOGGER.warn(stringResource.format("cbt.disabled.for.volume.mount.0.no.vss.snapshots",
                        volume.getPath().getDisplayPath(File.separator)));
                return disabledSupplierFactory();
            }
            CbtVssSnapshotPair snapshot = snapshotPair.get();
            if (snapshot.getFrom().isEmpty()) {
                LOGGER.warn(stringResource.format("cbt.disabled.for.volume.mount.0.no.previous.vss.snapshot",
                        volume.getPath().getDisplayPath(File.separator)));
                return disabledSupplierFactory();
            }
            UUID snapshotFrom = snapshot.getFrom().get();
            if (!snapshotServices.snapshotExists(snapshotFrom)) {
                LOGGER.warn(
                        stringResource.format("cbt.disabled.for.volume.mount.0.previous.vss.snapshot.no.longer.available",
                                volume.getPath().getDisplayPath(File.separator)));
                return disabledSupplierFactory();
            }
            // Both sets are read once per create call and captured, so later settings changes do
            // not reach factories already returned.
            Set<TreePath> excludedItems = settings.getExcludedItems();
            var itemsToErrorOn = settings.getItemsToErrorOn();
            // A new Tracker is created on each call of this factory, with the chunk size used as
            // the tracker's block size.
            return chunkSize -> {
                Tracker tracker;
                try {
                    tracker = trackerFactory.create(volume, snapshotFrom, snapshot.getTo(), chunkSize);
                    LOGGER.info(stringResource.format("cbt.enabled.for.volume.mount.root",
                            volume.getPath().getDisplayPath(File.separator)));
                } catch (Exception e) {
                    LOGGER.warn(
                            stringResource.format("cbt.error.could.not.create.tracker.for.volume.mount.0",
                                    volume.getPath().getDisplayPath(File.separator)),
                            e);
                    return ItemChunkChangedSet.DISABLED_SUPPLIER;
                }
                return new ItemChunkChangedSet.Supplier() {
                    public boolean changeTrackingEnabled(ScanItem item) {
                        // Example: a threshold of 1024 bytes and an item of 1000 bytes gives
                        // false; exclusion is also checked.
                        return item.getSize() >= settings.minimumSizeThresholdInBytes()
                                && !excludedItems.contains(item.getPath());
                    }

                    public ItemChunkChangedSet getChangedSet(long previousSize, ScanItem item) {
                        try {
                            Preconditions.checkState(!itemsToErrorOn.contains(item.getPath()),
                                    "fail due to test condition");
                            long currentFileSize = item.getSize();
                            // The number of chunks covering the current size, used below as the
                            // limit of what the tracker's bits describe.
                            int chunkSetSize = calculateBlocks(currentFileSize);
                                BitSet fileChanges = tracker.getFileChanges(
                                        getMountPointRelativePath(item.getPath()).toJavaPath(), currentFileSize);
                            // Marks the chunk that holds the old end of the file. Example: chunk
                            // size 4096, previous size 10000 and current size 20000 give filePos
                            // 10000 and calculateBlocks 3, so bit 2 is set. A previous size of 0
                            // uses the current size, and a shrunk file uses its new size.
                            long filePos = previousSize == 0 ? currentFileSize : Math.min(previousSize, currentFileSize);
                            // When filePos is 0, no bit is set, which avoids setting index -1.
                            if (filePos > 0) {
                                fileChanges.set(calculateBlocks(filePos) - 1);
                            }
                            printChanges(item, fileChanges);
                            return chunkIndex -> {
                                // Chunks at or past chunkSetSize are always reported as changed,
                                // whatever the bit set holds.
                                boolean hasChanged = chunkIndex >= chunkSetSize || fileChanges.get(chunkIndex);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("CBT: ChunkSetSize: {}, Chunk {} marked as {}", chunkSetSize,
                                            chunkIndex, hasChanged ? "changed" : "unchanged");
                                }
                                return hasChanged;
                            };
                        } catch (Exception ex) {
                            LOGGER.warn(stringResource.format("cbt.error.could.not.get.file.changes.for.path.0.1",
                                    item.getPath().getDisplayPath(File.separator), ex.getMessage()), ex);
                            // Any failure, including the state check above, makes the whole item
                            // count as changed.
                            return ItemChunkChangedSet.ALL_ITEMS_CHANGED;
                        }
                    }

                    private int calculateBlocks(long size) {
                        // Ceiling division. Size 10000 with chunk 4096 gives 2 + 1 = 3, and size
                        // 8192 gives exactly 2.
                        int chunkSetSizeAddition = size % chunkSize > 0 ? 1 : 0;
                        return (int) (size / chunkSize) + chunkSetSizeAddition;
                    }

                    private TreePath getMountPointRelativePath(TreePath itemPath) {
                        // Drops as many leading elements as the mount path has. For a two-element
                        // mount path, the item's first two elements are removed.
                        return itemPath.skip(volume.getPath().getElementCount());
                    }

                    // At debug level, logs the count of set bits and their indices, for example
                    // "[0 2 5]".
                    private void printChanges(ScanItem item, BitSet fileChanges) {
                        if (LOGGER.isDebugEnabled()) {
                            StringBuilder sBuilder = new StringBuilder();
                            sBuilder.append("CBT: Total changed chunks: ").append(fileChanges.cardinality());
                            sBuilder.append(" -> ").append("[");
                            var i = fileChanges.nextSetBit(0);
                            while (i >=0) {
                                sBuilder.append(i);
                                i = fileChanges.nextSetBit(i + 1);
                                if (i >=0) {
                                    sBuilder.append(' ');
                                }
                            }
                            sBuilder.append("]");
                            LOGGER.debug("CBT: Bitset returned for item {}: {}",
                                    item.getPath().getDisplayPath(File.separator), sBuilder);
                        }
                    }
                };
            };
        }
    }
    
    public static class BackupSupport {
        private final boolean supported;
        @Nullable
        private final String unsupportedBackupType;

        private BackupSupport(boolean supported, @Nullable String unsupportedBackupType) {
            this.supported = supported;
            this.unsupportedBackupType = unsupportedBackupType;
        }

        public static BackupSupport supported() {
            return new BackupSupport(true, null);
        }

        public static BackupSupport unsupported(String backupType) {
            return new BackupSupport(false, backupType);
        }

        public boolean isSupported() {
            return supported;
        }

        /**
         * Calls on a supported instance throw NullPointerException, since the type is null there;
         * forVolume calls it only after isSupported returns false.
         */
        String getUnsupportedBackupType() {
            return Preconditions.checkNotNull(unsupportedBackupType);
        }
    }

    /**
     * Checks run in a fixed order, from the cbtEnabled flag to backup support, special paths and
     * then network paths. Getters on Settings.DISABLED that throw are never reached, because the
     * cbtEnabled check returns first.
     */
    public ForVolume forVolume(Tracker.VolumeMountPoint volume) {
        if (!this.settings.cbtEnabled()) {
            LOGGER.debug("CBT disabled by settings");
            return (optional) -> disabledSupplierFactory();
        }
        BackupSupport backupSupport = settings.getBackupSupport();
        if (!backupSupport.isSupported()) {
            LOGGER.warn(stringResource.format("cbt.warning.not.supported.for.backup.type.0",
                    backupSupport.getUnsupportedBackupType()));
            return (optional) -> disabledSupplierFactory();
        }

        TreePath volumePath = volume.getPath();
        if (SpecialPath.isSpecialPath(volumePath)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CBT not supported for special volumes {}", volumePath.getDisplayPath(File.separator));
            }
            return (optional) -> disabledSupplierFactory();
        }
        if (NetworkPath.isNetworkPath(volumePath)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CBT not supported for network volumes {}", volumePath.getDisplayPath(File.separator));
            }
            return (optional) -> disabledSupplierFactory();
        }
        return new ForCbtEnabledVolume(volume);
    }
}

/*
 * Builds the StorageInput an archiving run uses for the local drives. createFactory binds the
 * run's settings, progress tracker, cancellation token and open-files mode; each call of the
 * factory then loads the storage system, lists its volumes, looks up open file handles once as the
 * mode requires, and makes one Mount for each mount point of a volume that supports archiving and
 * has a monitored service volume. Each Mount scans its own tree, reads and writes stubs through a
 * MountInput created on first use, and offers a selector that turns down items the open-file check
 * reports as open.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.GrantedAccess;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.backup.ArchivingOpenFilesMode;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.talrotro.archiving.RehydrationServiceVolume;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens the local drives for archiving: every mount point of a volume that supports archiving and
 * that the Rehydration Service monitors becomes a storage mount.
 */
@Component
class StorageInputService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageInputService.class);

    private final StringResource strRes;
    private final StorageSystemService storageSystemService;
    private final TreeWalkerFactory treeWalkerFactory;

    @Autowired
    StorageInputService(
            StringResource strRes,
            StorageSystemService storageSystemService,
            TreeWalkerFactory treeWalkerFactory) {
        this.strRes = strRes;
        this.storageSystemService = storageSystemService;
        this.treeWalkerFactory = treeWalkerFactory;
    }

    /**
     * Problems met while looking for open files go to the progress tracker, which collects the
     * run's issues.
     */
    StorageInput.Factory createFactory(
            SettingStore settingStore,
            ProgressTracker progressTracker,
            CancellationToken cancellationToken,
            ArchivingOpenFilesMode openFilesMode) {
        // Nothing is read here; the storage system and volumes are loaded only when the returned
        // factory is called with an account id and the service volumes. The progress tracker is
        // passed on as the IssueHandler.
        return (accountId, serviceVolumes) ->
                create(settingStore, progressTracker, cancellationToken, openFilesMode, accountId, serviceVolumes);
    }

    private StorageInput create(
            SettingStore settingStore,
            IssueHandler issueHandler,
            CancellationToken cancellationToken,
            ArchivingOpenFilesMode openFilesMode,
            UUID accountId,
            List<RehydrationServiceVolume> serviceVolumes) {
        // The storage system is fetched again on every factory call, from the bound setting store.
        StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
        List<Volume> volumes = storageSystem.listVolumes();
        // Open handles are searched once for the whole storage system, before the loop, and not
        // again for each volume.
        OpenFileHandles openFileHandles = getOpenFileHandles(storageSystem, openFilesMode, issueHandler);

        ImmutableList.Builder<StorageInput.Mount> mounts = ImmutableList.builder();
        for (Volume volume : volumes) {
            Optional<RehydrationServiceVolume> serviceVolume = findServiceVolume(volume, serviceVolumes);
            // A volume is skipped if any one of three tests fails. For example, a supported volume
            // whose service volume matches but is not monitored is skipped, and the log shows
            // monitored: false.
            if (!volume.isArchivingSupported() || !serviceVolume.isPresent() || !serviceVolume.get().isMonitored()) {
                LOGGER.debug("Volume {} is not archived (supported: {}, monitored: {})", volume.getName(),
                        volume.isArchivingSupported(), serviceVolume.map(RehydrationServiceVolume::isMonitored).orElse(false));
                continue;
            }
            // One check per volume, shared by all of that volume's mount points.
            OpenFileHandles.OpenFileCheck openFileCheck = openFileHandles.getOpenFileCheck(volume);
            // Every mount point becomes its own Mount; they share the volume's open-file check and
            // the matching service volume's last-access update time.
            for (Volume.MountPoint mountPoint : volume.getMountPoints()) {
                mounts.add(new Mount(storageSystem, volume, mountPoint.getTreePath(), accountId,
                        serviceVolume.get().getLastAccessUpdateEnabledTime(), openFileCheck, cancellationToken));
            }
        }
        // All volumes are handed on, not only the archived ones, so paths on any volume can be
        // resolved when the system state is discovered.
        return new Input(volumes, mounts.build());
    }

    /**
     * The service names a volume by the same id the storage system gives it; case is ignored.
     */
    private static Optional<RehydrationServiceVolume> findServiceVolume(Volume volume,
                                                                        List<RehydrationServiceVolume> serviceVolumes) {
        // If several service volumes match the name, the first one in list order is used.
        return serviceVolumes
                .stream()
                .filter(serviceVolume -> serviceVolume.getId().equalsIgnoreCase(volume.getName()))
                .findFirst();
    }

    /**
     * DISABLED keeps every open file from being stubbed, WRITE_ACCESS only files open for
     * writing. ANY_ACCESS stubs open files too, and DEFAULT leaves open files to the archive
     * service, so neither looks for handles.
     */
    private OpenFileHandles getOpenFileHandles(StorageSystem storageSystem,
                                               ArchivingOpenFilesMode openFilesMode,
                                               IssueHandler issueHandler) {
        switch (openFilesMode) {
            case DEFAULT:
            case ANY_ACCESS:
                return OpenFileHandles.EMPTY;
            case DISABLED:
                return searchOpenFileHandles(storageSystem, GrantedAccess.ANY, "locating.open.files", issueHandler);
            case WRITE_ACCESS:
                return searchOpenFileHandles(storageSystem, GrantedAccess.WRITE, "locating.open.files.with.write.access", issueHandler);
            default:
                // Reached only by a mode constant that has no case above.
                throw new IllegalStateException("unknown open files mode: " + openFilesMode);
        }
    }

    private OpenFileHandles searchOpenFileHandles(StorageSystem storageSystem, GrantedAccess grantedAccess,
                                                  String messageKey, IssueHandler issueHandler) {
        // Where the search is not supported, an empty set of handles is used, so every open file
        // can be stubbed and nothing is logged.
        if (!storageSystem.isOpenFileHandleSearchSupported()) {
            return OpenFileHandles.EMPTY;
        }
        // The message is looked up by key in the string resource and logged before the search
        // starts.
        LOGGER.info(strRes.getString(messageKey));
        return storageSystem.getOpenFileHandles(grantedAccess, issueHandler);
    }

    private static class Input implements StorageInput {
        private final List<Volume> volumes;
        private final List<StorageInput.Mount> mounts;

        Input(List<Volume> volumes, List<StorageInput.Mount> mounts) {
            this.volumes = volumes;
            this.mounts = mounts;
        }

        @Override
        public List<Volume> getVolumes() {
            return volumes;
        }

        @Override
        public List<StorageInput.Mount> getMounts() {
            return mounts;
        }
    }

    /**
     * Reads and writes the mount directly, so the logical and the physical path of an item are
     * the same.
     */
    private class Mount implements StorageInput.Mount {
        private final StorageSystem storageSystem;
        private final Volume volume;
        private final TreePath path;
        private final UUID accountId;
        private final Optional<Instant> lastAccessUpdateEnabledTime;
        private final OpenFileHandles.OpenFileCheck openFileCheck;
        private final CancellationToken cancellationToken;
        private final Supplier<MountInput> mountInput;

        Mount(StorageSystem storageSystem,
              Volume volume,
              TreePath path,
              UUID accountId,
              Optional<Instant> lastAccessUpdateEnabledTime,
              OpenFileHandles.OpenFileCheck openFileCheck,
              CancellationToken cancellationToken) {
            this.storageSystem = storageSystem;
            this.volume = volume;
            this.path = path;
            this.accountId = accountId;
            this.lastAccessUpdateEnabledTime = lastAccessUpdateEnabledTime;
            this.openFileCheck = openFileCheck;
            this.cancellationToken = cancellationToken;
            // Memoized, so getMountInput is called at most once, on the first stub read,
            // rehydration check, stub or rehydration open, and the same input is reused after
            // that. Creating a Mount does not open anything.
            this.mountInput = Suppliers.memoize(() -> volume.getMountInput(path));
        }

        @Override
        public boolean isEmpty() {
            // Always false: a Mount is created only for a mount point of an archived volume, so
            // the stub step never drops it as empty.
            return false;
        }

        @Override
        public TreePath getPath() {
            return path;
        }

        @Override
        public Iterator<ScanEntry> getEntries(BooleanScanEntryVisitor filter) {
            // Each call builds a new scanner over the volume's entry system for this path, so
            // every call starts a new scan.
            MountPointScanner scanner = new MountPointScanner(
                    treeWalkerFactory,
                    storageSystem.getVolumeEntrySystem(volume, path),
                    cancellationToken);
            return scanner.scan(path, filter).iterator();
        }

        @Override
        public MountInput.StubResult readStub(ScanItem item) throws IOException {
            return mountInput.get().getStub(item);
        }

        @Override
        public boolean isItemRehydrated(TreePath itemPath) throws IOException {
            return mountInput.get().isItemRehydrated(itemPath, itemPath);
        }

        @Override
        public long stub(TreePath itemPath, long lastModified, Thumbprint thumbprint) throws IOException {
            // The account id given to the factory is handed to every stub written on this mount,
            // along with the archived time and thumbprint.
            return mountInput.get().stub(itemPath, itemPath, accountId, lastModified, thumbprint);
        }

        @Override
        public ItemRehydrationInput openItemRehydrationInput(TreePath itemPath) throws IOException {
            return mountInput.get().openItemRehydrationInput(itemPath, itemPath);
        }

        @Override
        public Optional<Instant> getLastAccessUpdateEnabledTime() {
            return lastAccessUpdateEnabledTime;
        }

        @Override
        public StubCandidateSelector getOpenFileSelector() {
            // Returns false, meaning not a stub candidate, for any item the volume's open-file
            // check reports as open; with the EMPTY handles no item is reported.
            return item -> {
                if (openFileCheck.isOpen(item)) {
                    LOGGER.debug("Item {} will not be stubbed (open)", item.getPath().getDisplayPath(File.separator));
                    return false;
                }
                return true;
            };
        }
    }
}

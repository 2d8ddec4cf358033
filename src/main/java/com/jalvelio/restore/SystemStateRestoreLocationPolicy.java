/*
 * Redirects a restore so that selected items of each backed-up mount are written under an interim
 * directory and recorded with a restore-at-reboot tracker. listVolumeTargets wraps each matching
 * volume in a chain of adapters. VolumeAdapter hands out a MountOutputAdapter, which swaps the
 * output path of each selected item for an interim path named by a hash of its final path.
 * ItemOutputAdapter then reports each such item to the tracker when its writer is created. The
 * interim directories are created lazily, under a lock on the policy, whenever a tracker's interim
 * path factory is called.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.VolumeFunctions;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore policy that redirects selected items of each backed up mount to an interim directory,
 * tracking them with a restore-at-reboot item tracker.
 */
public class SystemStateRestoreLocationPolicy implements RestoreLocationPolicy {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateRestoreLocationPolicy.class);

    private final FileService fileService;
    private final StorageSystem storageSystem;
    private final UUID accountId;
    private final RestoreDate restoreDate;
    private final List<SelectionModel> selectionModels;
    /**
     * Creates one at-reboot tracker for each redirected mount, given the mount's path and a
     * factory for its interim directory.
     */
    private final RestoreAtRebootItemTracker.PerRestore atRebootItemTrackerFactory;
    /**
     * Maps a mount path to the location under which that mount's interim restore directories are
     * placed.
     */
    private final InterimMountOutputRestoreLocationResolver restoreLocationResolver;
    private final RestoreRegistryItemTracker registryItemTracker;

    public SystemStateRestoreLocationPolicy(
            FileService fileService,
            StorageSystem storageSystem,
            UUID accountId,
            RestoreDate restoreDate,
            List<SelectionModel> selectionModels,
            RestoreAtRebootItemTracker.PerRestore atRebootItemTrackerFactory,
            InterimMountOutputRestoreLocationResolver restoreLocationResolver,
            RestoreRegistryItemTracker registryItemTracker) {

        this.fileService = fileService;
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.accountId = accountId;
        this.restoreDate = restoreDate;
        this.selectionModels = selectionModels;
        this.atRebootItemTrackerFactory = atRebootItemTrackerFactory;
        this.restoreLocationResolver = restoreLocationResolver;
        this.registryItemTracker = registryItemTracker;
    }

    /**
     * Redirects the {@link Volume}s that exist in the backup.
     *
     * @param backupInfo {@link BackupInfo}.
     * @return {@link Iterable} of {@link Volume}s
     */
    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
        // The volume list is read once and reused for every mount lookup below.
        Iterable<Volume> volumes = storageSystem.listVolumes();
        final ImmutableMap.Builder<TreePath, Volume> redirectionMapBuilder = new ImmutableMap.Builder<>();

        for (MountEntry mount : backupInfo.getMounts()) {
            // A mount is redirected only when some volume path is its longest parent and a volume
            // exists for that path; otherwise it is left out of the result without any log
            // message.
            VolumeFunctions.findLongestParentPath(volumes, mount.getPath()).ifPresent(p -> {
                VolumeFunctions.findVolume(volumes, p).ifPresent(v -> {
                    if (SpecialPath.isSpecialPath(mount.getPath())) {
                        LOGGER.debug("Restore of unmounted partition not supported, skipping '{}'", mount.getPath().getFullPath(Joiner.on(File.separator)));
                    } else {
                        // resolve restore location path
                        TreePath esePath = restoreLocationResolver.resolvePath(mount.getPath());
                        // The parent of the resolved location is the temp root that the path
                        // factory creates and hides before it creates the interim directory.
                        Path tempPath = esePath.toJavaPath().getParent();
                        Path mountPath = mount.getPath().toJavaPath();

                        // The account id and restore date are appended, so different accounts and
                        // restore dates each get their own interim directory below the resolved
                        // location.
                        TreePath interimTreePath = esePath
                                .append(accountId.toString())
                                .append(restoreDate.asString());

                        Path interimPath = interimTreePath.toJavaPath().toAbsolutePath();
                        // The volume is wrapped so that its mount outputs redirect selected items,
                        // and this mount's at-reboot tracker is first passed through the registry
                        // tracker's filter. Two backed-up mounts with the same path would make the
                        // immutable map builder throw when build is called.
                        redirectionMapBuilder.put(
                                mount.getPath(),
                                new VolumeAdapter(
                                        v,
                                        interimTreePath,
                                        registryItemTracker.filter(
                                                storageSystem,
                                                v,
                                                mount.getPath(),
                                                atRebootItemTrackerFactory.create(
                                                        mountPath,
                                                        createInterimPathFactory(tempPath, interimPath)
                                                )
                                        )
                                )
                        );
                    }
                });
            });
        }

        // Only the wrapped volumes are returned, in the order their mounts were listed; the
        // mount-path keys serve only to reject duplicates.
        return redirectionMapBuilder.build().values();
    }

    /**
     * Returns a factory that makes sure the temp root and the interim directory exist, then yields
     * the absolute interim path.
     */
    private RestoreAtRebootItemTracker.InterimPathFactory createInterimPathFactory(Path tempPath, Path interimPath) {
        return () -> {
            // Locking on the policy instance serialises directory creation across every factory it
            // hands out, so mounts that share a temp root cannot race to create or hide it.
            synchronized (SystemStateRestoreLocationPolicy.this) {
                // The temp root is created and marked hidden only when it is not already a
                // directory, so the hidden attribute is set once, right after creation.
                if (!fileService.isDirectory(tempPath, new LinkOption[0])) {
                    // create root path
                    LOGGER.debug("Creating temp directory");
                    fileService.createDirectories(tempPath, new FileAttribute[0]);

                    //set hidden attribute
                    LOGGER.debug("Setting hidden attribute on temp path");
                    fileService.setHidden(tempPath);
                }

                if (!fileService.isDirectory(interimPath, new LinkOption[0])) {
                    // create sub path
                    LOGGER.debug("Creating interim directory");
                    fileService.createDirectories(interimPath, new FileAttribute[0]);
                }
            }

            // Returned on every call, whether or not the directories had to be created.
            return interimPath;
        };
    }

    @Override
    public List<TreePath> getLocationsToCheckWriteAccess() {
        return Collections.emptyList();
    }

    /**
     * Wraps a volume so that every mount output it hands out redirects selected items to this
     * mount's interim directory and reports them to this mount's tracker.
     */
    private class VolumeAdapter extends Volume.Adapter {
        private final TreePath interimTreePath;
        private final RestoreItemTracker tracker;

        VolumeAdapter(Volume volume, TreePath interimTreePath, RestoreItemTracker tracker) {
            super(volume);

            this.interimTreePath = interimTreePath;
            this.tracker = tracker;
        }

        public MountOutput getMountOutput(TreePath mountPath) {
            return new MountOutputAdapter(volume.getMountOutput(mountPath), interimTreePath, tracker);
        }
    }

    private class MountOutputAdapter extends MountOutput.Adapter {
        private final TreePath interimTreePath;
        private final RestoreItemTracker tracker;

        MountOutputAdapter(MountOutput mountOutput, TreePath interimTreePath, RestoreItemTracker tracker) {
            super(mountOutput);

            this.interimTreePath = interimTreePath;
            this.tracker = tracker;
        }

        /**
         * An item counts as selected if any one selection model answers Yes; answers of Unknown or
         * No from every model leave it unselected, and an empty model list selects nothing.
         */
        private boolean isIncluded(SelectionItem item) {
            return selectionModels
                    .stream()
                    .anyMatch(selectionModel -> selectionModel.isIncluded(item) == InclusionResult.Yes);
        }

        @Override
        public ItemOutputPath getItemOutputPath(TreePath path) {
            // Selected items get an interim path and are tracked later; all other items keep the
            // wrapped output's path and are never reported to the tracker.
            if (isIncluded(new SelectionItem(path, Long.MAX_VALUE))) {
                // resolve final output path
                ItemOutputPath outputPath = mountOutput.getItemOutputPath(path);
                TreePath finalTreePath = outputPath.getFinalTreePath();

                // the hash of the final path names the interim file
                String sourceId = Hashing
                        .sha256()
                        .hashString(finalTreePath.getFullPath(File.separator), StandardCharsets.UTF_8)
                        .toString();

                // The interim file name is the SHA-256 hex of the final path joined with the
                // platform separator. The same final path therefore always maps to the same
                // interim name, and nested folders are flattened into one directory level.
                return new RestoreAtRebootItemOutputPath(interimTreePath.append(sourceId), finalTreePath);
            } else {
                // skip tracking
                return mountOutput.getItemOutputPath(path);
            }
        }

        /**
         * Every created item is wrapped, whether it is tracked or not; the item adapter decides
         * from the type of the output path whether to notify the tracker.
         */
        @Override
        public ItemOutput createItem(ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extra, boolean restoreExtra) {
            // pass the tracker to the item output adapter
            return new ItemOutputAdapter(super.createItem(path, size, dataFormat, lastModified, extra, restoreExtra), tracker);
        }
    }

    private static class ItemOutputAdapter extends ItemOutput.Adapter {
        private final RestoreItemTracker tracker;

        ItemOutputAdapter(ItemOutput itemOutput, RestoreItemTracker tracker) {
            super(itemOutput);

            this.tracker = tracker;
        }

        @Override
        public ItemWriter createWriter(boolean overwrite) throws IOException {
            // Only paths swapped in getItemOutputPath have this type, so only redirected items are
            // added to the tracker, and they are added before any data is written.
            if (itemOutput.getOutputPath() instanceof RestoreAtRebootItemOutputPath) {
                tracker.addItem(itemOutput.getOutputPath());
            }

            // always create writer
            return itemOutput.createWriter(overwrite);
        }
    }

    /**
     * Carries both the hash-named interim path and the final path that it replaces.
     */
    private static class RestoreAtRebootItemOutputPath implements ItemOutputPath {
        private final TreePath interimTreePath;
        private final TreePath finalTreePath;

        private RestoreAtRebootItemOutputPath(TreePath interimTreePath, TreePath finalTreePath) {
            this.interimTreePath = interimTreePath;
            this.finalTreePath = finalTreePath;
        }

        public TreePath getInterimTreePath() {
            return interimTreePath;
        }

        @Override
        public TreePath getFinalTreePath() {
            return finalTreePath;
        }
    }
}

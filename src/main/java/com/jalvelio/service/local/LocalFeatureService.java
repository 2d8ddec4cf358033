/*
 * Provides the local-files feature: it reports support and emptiness, exports the local selection
 * as a transfer model, and builds the file models used to browse and select local files.
 * buildModel is the entry point. An empty path yields the top-level roots, which combine mounted
 * root volumes (classed as special, or as local with a USB or other bus) with offline entries for
 * inclusion roots that have no mounted volume. A non-empty path is resolved and handed to
 * FilesService. Browsing and the emptiness check read the local selection model without overrides,
 * while getTransferModel lets the caller choose. Remember calls are rejected, and forget calls go
 * to the local selectable feature service.
 */
package com.jalvelio.service.local;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.scan.DeviceEvaluator;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.files.FilesService;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafLocalVolume;
import com.jalvelio.service.files.model.LeafSpecialVolume;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalFeatureService implements Feature, MutableFeatureService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalFeatureService.class);

    private final DeviceEvaluator deviceEvaluator;

    private final BackupSetService backupSetService;

    private final StorageSystemFactory storageSystemFactory;

    private final StringResource strRes;

    private final FilesService filesService;

    @Autowired
    public LocalFeatureService(DeviceEvaluator deviceEvaluator, BackupSetService backupSetService,
                               StorageSystemFactory storageSystemFactory, StringResource strRes) {
        this.deviceEvaluator = deviceEvaluator;

        this.backupSetService = backupSetService;

        this.storageSystemFactory = storageSystemFactory;

        this.strRes = strRes;

        // FilesService is built here rather than injected, so each instance of this component has
        // its own.
        this.filesService = new FilesService(strRes);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        // Both overloads report enabled unconditionally; the setting store is not consulted.
        return isEnabled();
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty(SettingStore store) {
        // Empty means the local selection model without overrides has no inclusion roots, so
        // override layers alone never make the feature count as non-empty.
        return !backupSetService.getLocalSelectionModel(false).hasInclusionRoots();
    }

    public LocalTransferModel getTransferModel(boolean withOverrides) {
        // The flag is passed straight to getLocalSelectionModel, and the resulting model is
        // serialised with SelectionIO.save into the transfer model.
        BasicSelectionModel basicSelectionModel = backupSetService.getLocalSelectionModel(withOverrides);
        return new LocalTransferModel(SelectionIO.save(basicSelectionModel));
    }

    @Override
    public FilesModel buildModel(String[] path) {
        StorageSystem storageSystem = storageSystemFactory.getStorageSystem();

        BasicSelectionModel localSelectionModel = backupSetService.getLocalSelectionModel(false);

        // A zero-length path array asks for the top level of the tree. Any longer array, for
        // example a drive followed by a folder, is turned into a TreePath by the current storage
        // system's factory and listed by FilesService against the same selection model.
        if (path.length == 0) {
            return getRoots(storageSystem, localSelectionModel);
        } else {
            TreePath resolvedPath = storageSystem.getTreePathFactory().create(path);
            return filesService.getFiles(storageSystem, localSelectionModel, resolvedPath);
        }
    }

    /**
     * Builds the root listing in two passes: first the live volumes with a root mount point, then
     * offline entries for selected roots that no live volume covers.
     */
    private FilesModel getRoots(StorageSystem storageSystem, SelectionModel selectionModel) {
        Iterable<Volume> volumes = storageSystem.listVolumes();
        List<Leaf> roots = Lists.newArrayList();

        // Only root mount points become entries, and a volume with several root mount points
        // yields one leaf for each.
        for (Volume volume : volumes) {
            for (Volume.MountPoint mountPoint : volume.getMountPoints()) {
                if (mountPoint.getTreePath().isRoot()) {
                    try {
                        // A network root throws IllegalStateException, which the catch below
                        // logs and skips like any other root that cannot be located.
                        Preconditions.checkState(!NetworkPath.isNetworkPath(mountPoint.getTreePath()),
                                "network paths not supported");

                        TreeEntrySystem volumeEntrySystem = storageSystem.getVolumeEntrySystem(volume, mountPoint.getTreePath());
                        ScanEntry entry = volumeEntrySystem.locate(mountPoint.getTreePath());

                        // The special or local decision uses the mount point's name, but the leaf
                        // is labelled with the located entry's name.
                        if (SpecialPath.isSpecialPath(mountPoint.getTreePath().getName())) {
                            roots.add(new LeafSpecialVolume(entry.getName()));
                        } else {
                            // The volume counts as USB if any of its devices passes
                            // deviceEvaluator.isUSB; otherwise, including when it has no devices,
                            // the bus type is "other".
                            boolean isUsb = StreamSupport.stream(volume.getDevices().spliterator(), false)
                                    .anyMatch(deviceEvaluator::isUSB);

                            String storageBusType = isUsb ? "usb" : "other";

                            // The file system type is passed as a method reference, so it is not
                            // read here.
                            roots.add(new LeafLocalVolume.Builder(entry.getName())
                                    .withFileSystemType(volume::getFileSystemType)
                                    .withStorageBusType(storageBusType)
                                    .create());
                        }
                    } catch (IOException | IllegalStateException e) {
                        // The failure is logged and the mount point skipped, so one unreadable or
                        // network volume does not stop the remaining roots from being listed.
                        LOGGER.error(strRes.format("could.not.get.entry.for.mount.point.0",
                                mountPoint.getTreePath().getFullPath(File.separator)), e);
                    }
                }
            }
        }

        // Offline entries are appended after all live ones, so they come at the end of the list.
        // The same volumes iterable is walked again for each inclusion root.
        addOfflineVolumes(selectionModel, roots, volumes);

        return new FilesModel(new String[0], selectionModel, roots);
    }

    private void addOfflineVolumes(SelectionModel selectionModel, List<Leaf> roots, Iterable<Volume> volumes) {
        // Find inclusions that have a root that is not on a connected volume (i.e. "offline")
        Set<TreePath> offlineVolumes = Sets.newHashSet();
        Iterable<InclusionEntry> inclusionRoots = selectionModel.listInclusionRoots();
        // Worked case: the inclusions C:\Data and C:\Temp both map to root C:. If no root mount
        // point equals C:, the first adds an offline leaf and records C: in the set. The
        // sequential stream passes each element through the whole pipeline before the next, so the
        // second is dropped by the contains filter. Empty inclusion paths are skipped before
        // getRoot is called.
        StreamSupport.stream(inclusionRoots.spliterator(), false)
                .map(InclusionEntry::getPath)
                .filter(path -> !path.isEmpty())
                .map(TreePath::getRoot)
                .filter(rootPath -> isPathOffline(volumes, rootPath))
                .filter(rootPath -> !offlineVolumes.contains(rootPath))
                .forEach(rootPath -> addPathAsOffline(roots, offlineVolumes, rootPath));
    }

    /**
     * A root is online only if some mount point is itself a root and equals it; with no volumes,
     * every root is offline. A root whose mount point exists but could not be located in getRoots
     * still counts as online, so it gets neither a live leaf nor an offline one.
     */
    private boolean isPathOffline(Iterable<Volume> volumes, TreePath rootPath) {
        return StreamSupport.stream(volumes.spliterator(), false)
                .map(Volume::getMountPoints)
                .flatMap(Collection::stream)
                .noneMatch(volumeMountPoint -> volumeMountPoint.getTreePath().isRoot()
                        && volumeMountPoint.getTreePath().equals(rootPath));
    }

    private void addPathAsOffline(List<Leaf> roots, Set<TreePath> offlineVolumes, TreePath rootPath) {
        // Recording the root first is what lets the de-duplication filter in addOfflineVolumes
        // skip later inclusions under the same root.
        offlineVolumes.add(rootPath);
        String name = rootPath.getName();
        if (SpecialPath.isSpecialPath(name)) {
            roots.add(new LeafSpecialVolume(name, Leaf.Error.OFFLINE));
        } else {
            // Offline local leaves carry only the name and the OFFLINE error; no file system or
            // bus type is available without a mounted volume.
            roots.add(new LeafLocalVolume.Builder(name)
                    .withError(Leaf.Error.OFFLINE)
                    .create());
        }
    }

    @Override
    public void rememberNode(TreePath nodePath) {
        // Both remember operations always throw, so callers must not offer them for local files.
        throw new UnsupportedOperationException("remember node unsupported");
    }

    @Override
    public void rememberItem(TreePath itemPath) {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public void forgetNode(TreePath nodePath) throws IOException {
        // Clears the node through the local selectable feature service; any IOException reaches
        // the caller.
        backupSetService.getLocalSelectableFeatureService().clearNode(nodePath);
    }

    @Override
    public void forgetItem(TreePath itemPath) throws IOException {
        // Removes the single item through the same service; IOException reaches the caller.
        backupSetService.getLocalSelectableFeatureService().removeItem(itemPath);
    }

}

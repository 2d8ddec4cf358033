/*
 * Collects volumes grouped by filesystem type and tells registered observers when they change.
 * Each add files the volume under its type name, records it in a flat set and subscribes to its
 * node. As a result, later state changes on that node also notify every observer.
 * notifyAllVolumesAdded is the explicit signal to observers after a batch of adds.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTreeEntry;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LocalVolumesModel implements FilesUiFilesLoaderService.VolumeModel, LocalVolumesSubject {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalVolumesModel.class);
    private List<LocalVolumesSubject.Observer> volumeObservers = new ArrayList<>();
    private Map<LocalVolumesSubject.FileSystemType, List<FilesUiFilesLoaderService.VolumeModel.Entry>> volumeMap = new HashMap<>();
    private Set<FilesUiFilesLoaderService.VolumeModel.Entry> volumes = Sets.newHashSet();

    @Override
    public void resetVolumes() {
        volumeMap.clear();
    }

    @Override
    public void add(FilesUiFilesLoaderService.VolumeModel.Entry volume) {
        // A volume without a filesystem type is grouped under the name Unspecified.
        LocalVolumesSubject.FileSystemType fileSystemType = new LocalVolumesSubject.FileSystemType(volume.getFileSystemType().orElse("Unspecified"));
        String displayName = volume.getNode().getPath().getDisplayName();
        LOGGER.debug("Adding volume {} with {} filesystem type", displayName, fileSystemType.getName());
        // Each type's list is created on first use. Adding the same volume twice appends it twice
        // here, while the hash set keeps one copy per equals.
        volumeMap.computeIfAbsent(fileSystemType, c -> new ArrayList<>()).add(volume);
        volumes.add(volume);
        // Registers this model on the volume's node, whose state changes then call onNodeChanged.
        volume.getNode().observeChanges(this);
    }

    @Override
    public void notifyAllVolumesAdded() {
        volumeObservers.forEach(LocalVolumesSubject.Observer::notifyVolumesChanged);
    }

    @Override
    public void add(LocalVolumesSubject.Observer volumeObserver) {
        volumeObservers.add(volumeObserver);
    }

    @Override
    public  List<TreeTableUiTreeEntry> volumesForFileSystem(LocalVolumesSubject.FileSystemType fileSystem) {

        // An unknown type yields an empty list; otherwise the result is a new list of the volumes'
        // nodes in the order they were added.
        return volumeMap.getOrDefault(fileSystem, Collections.emptyList())
                        .stream()
                        .map(FilesUiFilesLoaderService.VolumeModel.Entry::getNode)
                        .collect(Collectors.toList());

    }


    @Override
    public void onNodeChanged(FilesUiNode node) {
        volumeObservers.forEach(LocalVolumesSubject.Observer::notifyVolumesChanged);
    }

    public Set<FilesUiFilesLoaderService.VolumeModel.Entry> getVolumes() {
        return volumes;
    }
}

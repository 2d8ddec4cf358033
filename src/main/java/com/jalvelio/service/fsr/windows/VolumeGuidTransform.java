/*
 * Rewrites special volume paths into readable mount paths. The constructor builds the map once
 * from the given volumes. Each local drive letter is keyed by the special prefix joined to its
 * name. Then each volume with a special mount point maps that mount to its preferred mount, as
 * chosen by isMappingCandidate. resolve swaps the root of a special path through this map and
 * keeps the rest of the path.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.Volumes;
import com.jalvelio.vss.model.SpecialPathResolver;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeGuidTransform implements SpecialPathResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeGuidTransform.class);
    private final TreePathFactory treePathFactory;
    private final Map<TreePath, TreePath> volumeGuidMapping;

    public VolumeGuidTransform(TreePathFactory treePathFactory, Iterable<Volume> volumes) {
        this.treePathFactory = treePathFactory;
        this.volumeGuidMapping = createMapping(volumes);
    }

    private Map<TreePath, TreePath> createMapping(Iterable<Volume> volumes) {
        Map<TreePath, TreePath> mapping = Maps.newHashMap();

        // Collectors.toMap throws IllegalStateException if two drive letters give the same key;
        // entries put by the loop below replace these ones for an equal key.
        mapping.putAll(Volumes.getLocalDriveLetters(volumes).stream()
                .collect(Collectors.toMap(driveLetter ->
                        treePathFactory.parse(SpecialPath.getPrefix() + driveLetter.getName()), driveLetter -> driveLetter)));

        for (Volume volume : volumes) {
            List<TreePath> mounts = volume.getMountPoints().stream().map(Volume.MountPoint::getTreePath).collect(Collectors.toList());
            Optional<TreePath> volumeGuidMount = mounts.stream().filter(SpecialPath::isSpecialPath).findFirst();

            if (!volumeGuidMount.isPresent()) {
                continue;
            }

            // Starts from the special mount itself, so a volume whose other mounts all lose the
            // comparison maps to its own path; if both "E:" and "D:" beat it, equal element count
            // and length leave "D:" as the pick.
            TreePath path = volumeGuidMount.get();
            for (TreePath p : mounts) {
                if (isMappingCandidate(path, p)) {
                    path = p;
                }
            }
            mapping.put(volumeGuidMount.get(), path);
        }

        return mapping;
    }

    // Prefers fewer path elements, then a shorter name, then the alphabetically first name.
    private boolean isMappingCandidate(TreePath p1, TreePath p2) {
        return p2.getElementCount() < p1.getElementCount() ||
                p2.getElementCount() == p1.getElementCount()
                        && (p2.getName().length() < p1.getName().length()
                        || p2.getName().length() == p1.getName().length()
                        && p2.getName().compareToIgnoreCase(p1.getName()) < 0);
    }

    @Override
    public TreePath resolve(TreePath path) {
        if (path.isEmpty() || !SpecialPath.isSpecialPath(path)) {
            return path;
        }
        TreePath root = path.getRoot();
        TreePath mappedRoot = volumeGuidMapping.getOrDefault(root, root);
        // With a root R mapped to "C:", the path R\a\b becomes C:\a\b; a root missing from the map
        // is kept as it is, and a one-element path becomes just the mapped root.
        TreePath mappedPath = path.getElementCount() > 1 ? mappedRoot.append(path.subPath(1, path.getElementCount())) : mappedRoot;

        if (!root.equals(mappedRoot)) {
            LOGGER.debug("Mapped '{}' to '{}'", path, mappedPath);
        }
        return mappedPath;
    }
}

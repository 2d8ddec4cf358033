package com.jalvelio.scan;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.treepath.TreePathUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class TreePathDecomposer {
    private final TreePathFactory treePathFactory;
    private final Iterable<Volume> volumes;

    public TreePathDecomposer(TreePathFactory treePathFactory, Iterable<Volume> volumes) {
        this.treePathFactory = treePathFactory;
        this.volumes = volumes;
    }

    /**
     * Splits a path into its mount, owning volume and path relative to that mount; empty when no
     * mount matches and the root is not a special path.
     */
    public Optional<DecomposedTreePath> find(TreePath path) {
        // TODO: Perhaps require path to be absolute?
        Optional<TreePath> longestMatchingMountPath = Optional.empty();
        for (Volume volume : volumes) {
            List<TreePath> mountPoints = volume.getMountPoints().stream().map(Volume.MountPoint::getTreePath).collect(Collectors.toList());

            // Search for matches in order to find the longest
            // Example: there may be many matches for path "C:\MyFile.txt", including "C:" and "C:\MyFile.txt".
            //          In this case, we should accept "C:\MyFile.txt" as the mount, because using "C:" would cause
            //          us to return the relative path "MyFile.txt", which is wrong in this case.
            longestMatchingMountPath = TreePathUtils.getLongestMatchingMount(path, longestMatchingMountPath, mountPoints);
        }

        if (!longestMatchingMountPath.isPresent()) {
            if (!SpecialPath.isSpecialPath(path.getRoot().getName())) {
                return Optional.empty();
            }

            // Since the path is an arbitrary special path (memory-only volume), we will consider the
            // whole path as the mount path. The same special path should always be mapped to the same volume.
            longestMatchingMountPath = Optional.of(path);
        }

        TreePath mount = longestMatchingMountPath.get();
        TreePath relativePath = getRelativePath(mount, path);

        // A special path with no registered mount point finds no volume here, so the result is
        // still empty.
        Optional<Volume> volume = getVolumeForMount(volumes, mount);
        return volume.map(
                v -> new DecomposedTreePath(mount, v, relativePath)
        );
    }

    /**
     * Returns the first volume in iteration order with a mount point equal to the mount.
     */
    private Optional<Volume> getVolumeForMount(Iterable<Volume> volumes, TreePath mount) {
        for (Volume volume : volumes) {
            for (Volume.MountPoint m : volume.getMountPoints()) {
                if (m.getTreePath().equals(mount)) {
                    return Optional.of(volume);
                }
            }
        }

        return Optional.empty();
    }

    private TreePath getRelativePath(TreePath mountPoint, TreePath path) {
        // Equal paths give an empty relative path rather than a zero-length sub path.
        if (mountPoint.equals(path)) {
            return treePathFactory.create(new String[0]);
        }

        // Drops the mount's leading elements, e.g. a two-element mount on a five-element path
        // leaves the last three.
        return path.subPath(mountPoint.getElementCount(), path.getElementCount());
    }
}

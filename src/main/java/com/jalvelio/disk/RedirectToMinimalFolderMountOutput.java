package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * A mount output which counts network share nodes as volumes and roots the restore to this point.
 */
public class RedirectToMinimalFolderMountOutput implements MountOutput {

    private final MountOutput mountOutput;
    private final TreePath targetPath;
    private final int pointOfDiversion;

    /**
     * pointOfDiversion is the number of leading elements dropped before placing the rest under
     * targetPath.
     */
    public RedirectToMinimalFolderMountOutput(TreePath targetPath, MountOutput mountOutput, int pointOfDiversion) {
        this.mountOutput = mountOutput;
        this.targetPath = targetPath;
        this.pointOfDiversion = pointOfDiversion;
    }

    private TreePath resolveTargetPath(TreePath path) {
        // Paths with no elements beyond pointOfDiversion resolve to targetPath itself.
        if(path.isEmpty() || path.getElementCount() - pointOfDiversion <= 0) {
            return targetPath;
        }

        TreePath minimalPath = path.subPath(pointOfDiversion, path.getElementCount());
        // Checks the second element of the remaining path, so the remainder needs at least two
        // elements here.
        String minimalPathRoot = minimalPath.elementAt(1).getName();
        if (minimalPathRoot.contains(":")) {
            // A windows volume. Must make it safe for a folder name
            String safeRoot = minimalPathRoot.replace(':', '_');
            return targetPath.append(safeRoot).append(minimalPath.subPath(1, minimalPath.getElementCount()));
        } else if (NetworkPath.isNetworkPath(minimalPath)) {
            // Return network path without 'server' node in the path
            return targetPath.append(minimalPath.subPath(1, minimalPath.getElementCount()));
        } else {
            //assume it's fine
            return targetPath.append(minimalPath);
        }
    }


    @Override
    public Path getNodeOutputPath(TreePath path) {
        return mountOutput.getNodeOutputPath(resolveTargetPath(path));
    }

    @Override
    public ItemOutputPath getItemOutputPath(TreePath path) {
        return mountOutput.getItemOutputPath(resolveTargetPath(path));
    }

    @Override
    public void createRoot(TreePath path) throws IOException {
        if(NetworkPath.isNetworkPath(path)) {
            // Network paths create their server share path as root, not a path under targetPath.
            mountOutput.createRoot(NetworkPath.getServerSharePath(path));
        } else {
            mountOutput.createRoot(resolveTargetPath(path));
        }
    }

    /**
     * Gets the root path.
     *
     * @param path
     *            The path.
     * @return The root path.
     */
    public Path getRootPath(TreePath path) {
        if(NetworkPath.isNetworkPath(path)) {
            // Network paths go through getNodeOutputPath, which involves the wrapped output; other
            // paths convert the resolved TreePath directly.
            return getNodeOutputPath(path);
        } else {
            return resolveTargetPath(path).toJavaPath();
        }
    }

    @Override
    public ItemOutput createItem(ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extra, boolean restoreExtra) {
        return mountOutput.createItem(path, size, dataFormat, lastModified, extra, restoreExtra);
    }

    @Override
    public Optional<NodeOutput> createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extra, boolean restoreExtra) {
        // If we are at the point or above than the point of diversion, return empty, we only want to restore the
        // alternate last node child if we are below the point of diversion.
        return alternatePath.getElementCount() <= pointOfDiversion ? Optional.empty() : mountOutput.createNode(originalPath, resolveTargetPath(alternatePath), lastModified, extra, restoreExtra);
    }

    @Override
    public Optional<LinkOutput> createNodeLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra) {
        return mountOutput.createNodeLink(resolveTargetPath(path), lastModified, extra, restoreExtra);
    }

    @Override
    public Optional<LinkOutput> createItemLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra) {
        return mountOutput.createItemLink(resolveTargetPath(path), lastModified, extra, restoreExtra);
    }
}

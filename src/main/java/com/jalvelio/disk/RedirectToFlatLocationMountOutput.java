/*
 * Flattens a restore: every node or item path is cut to its last element and placed directly under
 * targetPath, so folder structure is not kept. Root creation always targets targetPath. Node and
 * link creation do nothing and return empty, so only the root and the items reach the wrapped
 * output.
 */
package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public class RedirectToFlatLocationMountOutput implements MountOutput {

    private final MountOutput mountOutput;
    private final TreePath targetPath;

    public RedirectToFlatLocationMountOutput(TreePath targetPath, MountOutput mountOutput) {
        this.mountOutput = mountOutput;
        this.targetPath = targetPath;
    }

    /**
     * Gets the root path.
     *
     * @param path
     *            The path.
     * @return The root path.
     */
    public Path getRootPath(TreePath path) {
        // The argument is ignored; the root is always the node output path of targetPath.
        return mountOutput.getNodeOutputPath(targetPath);
    }

    @Override
    public Path getNodeOutputPath(TreePath path) {
        // Example: a/b/c.txt resolves to targetPath/c.txt, so files with the same name in
        // different folders map to the same output path.
        return mountOutput.getNodeOutputPath(targetPath.append(path.getName()));
    }

    @Override
    public ItemOutputPath getItemOutputPath(TreePath path) {
        return mountOutput.getItemOutputPath(targetPath.append(path.getName()));
    }

    @Override
    public void createRoot(TreePath path) throws IOException {
        // The given path is ignored in favour of targetPath.
        mountOutput.createRoot(targetPath);
    }

    @Override
    public ItemOutput createItem(ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // The item path is passed through as given, without further flattening.
        return mountOutput.createItem(path, size, dataFormat, lastModified, extraMap, restoreExtra);
    }

    @Override
    public Optional<NodeOutput> createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Do nothing.
        return Optional.empty();
    }

    @Override
    public Optional<LinkOutput> createNodeLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Do nothing.
        return Optional.empty();
    }

    @Override
    public Optional<LinkOutput> createItemLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Do nothing.
        return Optional.empty();
    }
}

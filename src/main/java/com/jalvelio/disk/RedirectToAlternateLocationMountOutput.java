/*
 * Wraps another MountOutput and rewrites tree paths so that output lands under targetPath.
 * resolveTargetPath skips numberOfPrefixElementsToDrop leading elements, makes the next element
 * safe as a folder name when it is a volume root, and appends the rest. The path getters,
 * createNode's alternate path and both link methods go through it, while createItem passes its
 * ItemOutputPath on unchanged. createRoot chooses its own root when the index path is empty.
 */
package com.jalvelio.disk;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public class RedirectToAlternateLocationMountOutput implements MountOutput {

    private final MountOutput mountOutput;
    private final TreePath targetPath;
    private final int numberOfPrefixElementsToDrop;

    public RedirectToAlternateLocationMountOutput(TreePath targetPath, MountOutput mountOutput, int numberOfPrefixElementsToDrop) {
        this.mountOutput = mountOutput;
        this.targetPath = targetPath;
        this.numberOfPrefixElementsToDrop = numberOfPrefixElementsToDrop;
    }

    /**
     * Example with a drop count of 1 and elements [a, C:, x, y]: element 1 is C:, so the result is
     * targetPath/C_/x/y. Any path with no more elements than the drop count returns targetPath
     * itself.
     */
    TreePath resolveTargetPath(TreePath path) {
        if(path.isEmpty() || path.getElementCount() <= numberOfPrefixElementsToDrop) {
            return targetPath;
        }

        // This is the single element right after the dropped prefix; its name chooses the branch
        // below.
        TreePath rootPath = path.subPath(numberOfPrefixElementsToDrop, numberOfPrefixElementsToDrop + 1);
        // An empty name means an unnamed volume root, so only the elements after it are kept.
        if(Strings.isNullOrEmpty(rootPath.getName())) {
            // Very first volume/mount point: Just append everything
            return targetPath.append(path.subPath(numberOfPrefixElementsToDrop + 1, path.getElementCount()));
        }
        else if(rootPath.getName().contains(":")) {
            // A windows volume. Must make it safe for a folder name
            String safeRoot = rootPath.getName().replace(':', '_');
            // Colons become underscores, e.g. C: becomes C_, and the rest of the path follows it.
            return targetPath.append(safeRoot).append(path.subPath(numberOfPrefixElementsToDrop + 1, path.getElementCount()));
        }
        else if (SpecialPath.isSpecialPath(rootPath)) {
            // MS Windows special paths are also invalid folder names
            String safeRoot = rootPath.getName().replace(SpecialPath.getPrefix(), "_");
            // The SpecialPath prefix is replaced with one underscore before the rest is appended.
            return targetPath.append(safeRoot).append(path.subPath(numberOfPrefixElementsToDrop + 1, path.getElementCount()));
        }
        else {
            // Leaf mount: the first folder off the volume now becomes the root
            return targetPath.append(path.subPath(numberOfPrefixElementsToDrop, path.getElementCount()));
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
    public void createRoot(TreePath indexPath) throws IOException {
        TreePath rootPath;
        if(indexPath.isEmpty()) {
            // With an empty index path and a non-zero drop count, the root is the parent of
            // targetPath; with no drop, it is targetPath itself.
            if(numberOfPrefixElementsToDrop > 0) {
                // sub-path restore doesn't use the root path in restore
                Preconditions.checkState(targetPath.getParent().isPresent(), "must have a parent");
                // The check above throws IllegalStateException when targetPath has no parent.
                rootPath = targetPath.getParent().get();
            }
            else {
                // non sub-path restore uses the target path for the root restore path.
                rootPath = targetPath;
            }
        }
        else {
            // operate with full path
            rootPath = resolveTargetPath(indexPath);
        }
        mountOutput.createRoot(rootPath);
    }

    @Override
    public ItemOutput createItem(ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // The ItemOutputPath passes through unchanged, unlike the TreePath arguments of the other
        // create methods.
        return mountOutput.createItem(path, size, dataFormat, lastModified, extraMap, restoreExtra);
    }

    @Override
    public Optional<NodeOutput> createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Only the alternate path is redirected; the original path reaches the delegate as given.
        return mountOutput.createNode(originalPath, resolveTargetPath(alternatePath), lastModified, extraMap, restoreExtra);
    }

    @Override
    public Optional<LinkOutput> createNodeLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return mountOutput.createNodeLink(resolveTargetPath(path), lastModified, extraMap, restoreExtra);
    }

    @Override
    public Optional<LinkOutput> createItemLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return mountOutput.createItemLink(resolveTargetPath(path), lastModified, extraMap, restoreExtra);
    }
}

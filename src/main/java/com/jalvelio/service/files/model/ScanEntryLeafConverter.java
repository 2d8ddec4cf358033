/*
 * Turns scan entries into Leaf model objects, one at a time. The scanner calls a visit method,
 * which stores its result in the leaf field, and the caller then checks isLeafSet and takes the
 * result with getLeaf. Items become LeafItem and nodes become LeafNode. A node link becomes a
 * MOUNT node only when its path is a known mount node whose volume is not among the volumes that
 * enclose its parent. Errors are logged, and listing and end markers produce nothing.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.scan.TreePathDecomposer;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts entries scanned during tree traversal to leaf model items
 */
public class ScanEntryLeafConverter implements ScanEntryVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanEntryLeafConverter.class);

    private final StringResource strRes;
    private final Set<TreePath> mountNodes;
    private final TreePathDecomposer decomposer;
    /**
     * Pending result of the last item, node or link visit; getLeaf clears it again.
     */
    private Leaf leaf;

    public ScanEntryLeafConverter(StringResource strRes, Set<TreePath> mountNodes, TreePathDecomposer decomposer) {
        this.strRes = strRes;
        this.mountNodes = mountNodes;
        this.decomposer = decomposer;
    }

    public boolean isLeafSet() {
        return leaf != null;
    }

    public Leaf getLeaf() {
        // Taking the leaf resets it to null, so each leaf is handed out once, and a second call
        // with no new visit in between throws IllegalStateException.
        Preconditions.checkState(leaf != null, "Leaf was not set");
        Leaf result = leaf;
        leaf = null;
        return result;
    }

    @Override
    public void visit(ScanItem scanItem) {
        leaf = new LeafItem(
                scanItem.getName(),
                scanItem.isLink(),
                OptionalLong.of(scanItem.getSize()),
                OptionalLong.of(scanItem.getLastModified()),
                OptionalLong.of(scanItem.getLastAccessed()),
                null,
                null);
    }

    @Override
    public void visit(ScanNode scanNode) {
        leaf = new LeafNode(
                scanNode.getName(),
                LeafNode.Variant.NORMAL,
                OptionalLong.of(scanNode.getLastModified()),
                OptionalLong.of(scanNode.getLastAccessed()),
                null);
    }

    @Override
    public void visit(ScanNodeLink scanNodeLink) {
        TreePath path = scanNodeLink.getPath();

        // The case when link is actually
        // a mount point of another volume
        if (mountNodes.contains(path) && newMountPoint(path)) {
            leaf = new LeafNode(
                    scanNodeLink.getName(),
                    LeafNode.Variant.MOUNT,
                    OptionalLong.of(scanNodeLink.getLastModified()),
                    OptionalLong.of(scanNodeLink.getLastAccessed()),
                    null);
        } else {
            // Normal case
            leaf = new LeafNode(
                    scanNodeLink.getName(),
                    LeafNode.Variant.LINK,
                    OptionalLong.of(scanNodeLink.getLastModified()),
                    OptionalLong.of(scanNodeLink.getLastAccessed()),
                    null);
        }
    }

    /**
     * True when the decomposer finds no volume for the path, or when its volume is not one of
     * those collected from the parent chain.
     */
    private boolean newMountPoint(TreePath path) {
        Set<String> mountVolumes = new HashSet<>();
        collectVolumes(path, mountVolumes);
        Optional<DecomposedTreePath> decomposedTreePath = decomposer.find(path);

        return !decomposedTreePath.isPresent() ||
                !mountVolumes.contains(decomposedTreePath.get().getVolume().getName());
    }

    /**
     * Decomposes the parent, records its volume, then repeats from that volume's mount point; the
     * walk stops once a path has no parent or cannot be decomposed.
     */
    private void collectVolumes(TreePath path, Set<String> mountVolumes) {
        Optional<TreePath> parent = path.getParent();
        if (parent.isPresent()) {
            decomposer.find(parent.get())
                    .ifPresent(decomposePath -> findVolume(mountVolumes, decomposePath));
        }
    }

    private void findVolume(Set<String> mountVolumes, DecomposedTreePath decomposedTreePath) {
        mountVolumes.add(decomposedTreePath.getVolume().getName());
        collectVolumes(decomposedTreePath.getMountPoint(), mountVolumes);
    }

    @Override
    public void visit(ScanError scanError) {
        // Errors never set leaf, so a leaf left by an earlier visit and not yet taken stays
        // pending.
        LOGGER.error(strRes.format("skipping.conversion.of.error.0", scanError));
    }

    /**
     * Listing boundaries and node ends carry no leaf data and are ignored.
     */
    @Override
    public void visit(ScanNodeListingStart listingStart) {
    }

    @Override
    public void visit(ScanNodeListingEnd listingEnd) {
    }

    @Override
    public void visit(ScanNodeEnd nodeEnd) {
    }
}

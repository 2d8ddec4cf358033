/*
 * Leaf of the logical tree that stands for one registered item. Locating it looks up its own path
 * in the backing system and accepts only an item or an error. Traversing it as a container always
 * fails.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ItemPathNotFoundException;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;

class LogicalItem extends LogicalEntry {
    /**
     * Items and errors pass. Nodes and links are rejected, so an item path that is a container in
     * the backing system is reported as a missing item. Listing starts, listing ends and node ends
     * throw IllegalStateException.
     */
    private static final BooleanScanEntryVisitor SHOULD_RETURN_ENTRY = new BooleanScanEntryVisitor() {
        @Override
        public boolean visit(ScanItem item) {
            return true;
        }


        @Override
        public boolean visit(ScanNode node) {
            return false;
        }


        @Override
        public boolean visit(ScanNodeLink nodeLink) {
            return false;
        }


        @Override
        public boolean visit(ScanError error) {
            return true;
        }


        @Override
        public boolean visit(ScanNodeListingStart nodeListingStart) {
            throw new IllegalStateException("unexpected listing start");
        }


        @Override
        public boolean visit(ScanNodeListingEnd nodeListingEnd) {
            throw new IllegalStateException("unexpected listing end");
        }


        @Override
        public boolean visit(ScanNodeEnd nodeEnd) {
            throw new IllegalStateException("unexpected node end");
        }
    };

    private final TreeEntrySystem entrySystem;

    LogicalItem(TreeEntrySystem entrySystem, TreePath path) {
        super(path);

        this.entrySystem = entrySystem;
    }


    @Override
    ScanEntry locate(int pathPosition, TreePath path) throws IOException {
        // Ignores pathPosition and looks up this item's own path; the requested path is used only
        // in the not-found exception.
        ScanEntry result = entrySystem.locate(getPath());

        if (result.accept(SHOULD_RETURN_ENTRY)) {
            return result;
        } else {
            throw new ItemPathNotFoundException(path);
        }
    }


    @Override
    ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
        // An item has no children to list, so any traverse that reaches it reports the container
        // path as not a node.
        throw new NodePathNotFoundException(container.getPath());
    }
}

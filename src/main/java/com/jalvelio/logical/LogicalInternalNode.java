/*
 * Inner node of the logical tree. It descends by matching ever longer path prefixes against its
 * children. At its own level it either resolves its path in the backing system or lists only its
 * registered children, wrapping the backing container input.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.EmptyContainerInput;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathNotFoundException;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;

class LogicalInternalNode extends LogicalEntry {
    /**
     * Decides whether a backing entry can stand for an inner logical node. Nodes, links and errors
     * pass and a plain item fails; listing starts, listing ends and node ends throw
     * IllegalStateException as unexpected.
     */
    private static final BooleanScanEntryVisitor SHOULD_RETURN_ENTRY = new BooleanScanEntryVisitor() {
        @Override
        public boolean visit(ScanError error) {
            return true;
        }


        @Override
        public boolean visit(ScanItem item) {
            return false;
        }


        @Override
        public boolean visit(ScanNode node) {
            return true;
        }


        @Override
        public boolean visit(ScanNodeLink nodeLink) {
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
    private final ImmutableList<LogicalEntry> children;

    LogicalInternalNode(TreeEntrySystem entrySystem,
                        TreePath path,
                        ImmutableList<LogicalEntry> children) {
        super(path);

        this.entrySystem = entrySystem;
        this.children = children;
    }

    /**
     * Linear search by exact path equality; returns null when no child matches.
     */
    private LogicalEntry find(TreePath path) {
        for (LogicalEntry child : children) {
            if (child.getPath().equals(path))
                return child;
        }

        return null;
    }


    @Override
    ScanEntry locate(int pathPosition, TreePath path) throws IOException {
        // The whole path has been matched once the position equals its length. For a/b: the root
        // is called at 0 and picks child a, a is called at 1 and picks a/b, and an inner node a/b
        // is then called at 2 and looks itself up.
        if (pathPosition == path.getElementCount()) {
            ScanEntry result = entrySystem.locate(getPath());

            if (result.accept(SHOULD_RETURN_ENTRY)) {
                return result;
            } else {
                throw new TreePathNotFoundException(path);
            }
        } else {
            // A prefix one element longer than the position selects the child to descend into.
            TreePath childPath = path.subPath(0, pathPosition + 1);
            LogicalEntry child = find(childPath);

            if (child != null) {
                return child.locate(pathPosition + 1, path);
            } else {
                // A path with no registered child is reported as not found, even if it exists in
                // the backing system.
                throw new TreePathNotFoundException(path);
            }
        }
    }


    @Override
    ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
        // This node is the container itself. Its registered children form the listing and are
        // looked up directly in the backing system, while the backing traverse supplies metadata
        // and streams; for example, a container path with zero elements at the root lists the
        // top-level entries.
        if (pathPosition == container.getPath().getElementCount()) {
            return new LogicalContainerInput(entrySystem, children.iterator(), entrySystem.traverse(container));
        } else {
            TreePath parentPath = container.getPath().subPath(0, pathPosition + 1);
            LogicalEntry parentEntry = find(parentPath);

            if (parentEntry != null) {
                return parentEntry.traverse(pathPosition + 1, container);
            } else {
                // A container with no registered entry under this node has no logical children, so
                // it lists as empty instead of failing.
                return EmptyContainerInput.INSTANCE;
            }
        }
    }
}

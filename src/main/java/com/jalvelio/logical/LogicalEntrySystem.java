/*
 * TreeEntrySystem that exposes only the paths registered in a logical tree. Calls for the path
 * joiner and isEmpty go straight to the backing system. locate and traverse start at the root at
 * position 0 and walk down the logical tree one path element at a time.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathNotFoundException;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.IOException;

class LogicalEntrySystem implements TreeEntrySystem {
    private final TreeEntrySystem entrySystem;
    private final LogicalInternalNode root;

    LogicalEntrySystem(TreeEntrySystem entrySystem, LogicalInternalNode root) {
        this.entrySystem = entrySystem;
        this.root = root;
    }


    @Override
    public Joiner getPathJoiner() {
        return entrySystem.getPathJoiner();
    }


    @Override
    public void setPathJoiner(Joiner sep) {
        entrySystem.setPathJoiner(sep);
    }


    @Override
    public boolean isEmpty() {
        return entrySystem.isEmpty();
    }


    @Override
    public ScanEntry locate(TreePath path) throws IOException {
        // The empty path would be the root itself, which has no path, so it is reported as not
        // found before the root is asked.
        if (path.isEmpty()) {
            throw new TreePathNotFoundException(path, entrySystem.getPathJoiner());
        }

        return root.locate(0, path);
    }


    @Override
    public ContainerInput traverse(ScanContainerEntry container) throws IOException {
        return root.traverse(0, container);
    }
}

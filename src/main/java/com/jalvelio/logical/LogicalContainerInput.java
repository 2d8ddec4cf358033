/*
 * Lists a container as the logical children registered under it, not as what the wrapped input
 * lists. Each readEntry takes the next logical child and looks its path up in the tree entry
 * system. Metadata, streams and closing are passed straight to the wrapped container input.
 */
package com.jalvelio.logical;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

class LogicalContainerInput implements ContainerInput {
    private final TreeEntrySystem treeEntrySystem;
    private final Iterator<LogicalEntry> children;
    private final ContainerInput containerInput;

    LogicalContainerInput(TreeEntrySystem treeEntrySystem,
                          Iterator<LogicalEntry> children,
                          ContainerInput containerInput) {
        this.treeEntrySystem = treeEntrySystem;
        this.children = children;
        this.containerInput = containerInput;
    }


    @Override
    public MetaResult readMeta() throws IOException {
        return containerInput.readMeta();
    }


    @Override
    public ScanEntry readEntry() throws IOException {
        if (children.hasNext()) {
            LogicalEntry child = children.next();

            TreePath path = child.getPath();

            // A failed lookup of one child becomes a ScanError entry instead of ending the
            // listing, so the remaining children are still returned.
            try {
                return treeEntrySystem.locate(child.getPath());
            } catch (IOException ex) {
                return ScanError.forException(path, ex);
            }
        } else {
            // null marks the end of the listing, reached once every logical child has been
            // returned.
            return null;//end
        }
    }


    @Override
    public Optional<ItemStream> readStream() throws IOException {
        return containerInput.readStream();
    }


    @Override
    public void close() throws IOException {
        containerInput.close();
    }
}
